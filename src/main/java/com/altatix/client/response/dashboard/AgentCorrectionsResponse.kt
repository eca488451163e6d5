package com.altatix.client.response.dashboard

/** Turns that touched files, how many were corrected, and per area. */
data class AgentCorrectionsResponse(
    val turns: Int,
    val corrected: Int,
    val corrections: Int,
    val interrupted: Int,
    val areas: List<AgentCorrectionArea>,
    val truncated: Int,
    val originalTool: Map<String, Int>,
    val total: Int,
)

/** One area's turns, corrected turns, their share and up to three things the person said. */
data class AgentCorrectionArea(
    val id: String,
    val label: String,
    val turns: Int,
    val corrected: Int,
    val share: Int,
    val said: List<String>,
)
