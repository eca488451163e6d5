package com.altatix.client.response.dashboard

/** File tool calls per area. */
data class AgentPackagesResponse(
    val packages: List<AgentPackage>,
)

/** One area's calls and the sessions behind them. */
data class AgentPackage(
    val id: String,
    val label: String,
    val calls: Int,
    val sessions: Int,
)
