package com.altatix.client.response.dashboard

/** The stored reading of the agent cards and its state ("ready", "stale", "none", "off"). */
data class AgentReadingResponse(
    val state: String,
    val headline: String?,
    val insights: List<Insight>,
    val model: String?,
    val writtenAt: Long?,
    val prompt: String?,
)
