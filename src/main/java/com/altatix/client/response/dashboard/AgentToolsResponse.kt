package com.altatix.client.response.dashboard

/** Tool usage: calls per tool, with the total of calls. */
data class AgentToolsResponse(
    val tools: List<AgentTool>,
    val totalCalls: Int,
    val more: Int,
)

/** One tool's category, calls, failed and denied calls. */
data class AgentTool(
    val tool: String,
    val category: String,
    val calls: Int,
    val failed: Int,
    val denied: Int,
)
