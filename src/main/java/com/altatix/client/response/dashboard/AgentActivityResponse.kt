package com.altatix.client.response.dashboard

/** Agent activity per date bucket; [coverage] is the bucket size ("day", "week", "month"). */
data class AgentActivityResponse(
    val coverage: String,
    val dates: List<Long>,
    val prompts: List<Int>,
    val tools: List<Int>,
    val toolErrors: List<Int>,
    val tokens: List<Long>,
)
