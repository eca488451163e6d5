package com.altatix.client.response.dashboard

/** Failed tool calls grouped by kind of error. */
data class AgentErrorsResponse(
    val total: Int,
    val failed: Int,
    val kinds: List<AgentErrorKind>,
)

/** One kind of error: failures, the tools that hit it most and a masked sample. */
data class AgentErrorKind(
    val id: String,
    val failed: Int,
    val tools: List<String>,
    val sample: String?,
)
