package com.altatix.client.response.dashboard

/** Instructions repeated at least three times in at least two sessions. */
data class AgentPromptsResponse(
    val clusters: List<AgentPromptCluster>,
    val total: Int,
    val more: Int,
)

/** One repeated instruction: its wording, count, sessions, first and last time, other wordings. */
data class AgentPromptCluster(
    val example: String,
    val count: Int,
    val sessions: Int,
    val firstAt: Long,
    val lastAt: Long,
    val variants: List<String>,
)
