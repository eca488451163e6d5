package com.altatix.client.response.dashboard

/** Files changed between two commits, the agents' share of the added lines, and survival per area. */
data class AgentRangeResponse(
    val totals: Int,
    val agentAdded: Int,
    val agents: List<String>,
    val files: List<AgentRangeFile>,
    val survival: List<AgentSurvivalGroup>,
)

/** One file's added lines and how many of them agents wrote. */
data class AgentRangeFile(
    val path: String,
    val added: Int,
    val agent: Int,
)
