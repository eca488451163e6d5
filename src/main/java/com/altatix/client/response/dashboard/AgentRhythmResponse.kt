package com.altatix.client.response.dashboard

/** When the person works with the agents: prompt grid, session lengths, calls per turn, compactions. */
data class AgentRhythmResponse(
    val sessions: Int,
    val prompts: Int,
    val hours: List<List<Int>>,
    val busiestDay: Int?,
    val busiestHour: Int?,
    val weekendPercent: Int,
    val durationMedianMinutes: Int,
    val durationMaxMinutes: Int,
    val toolsPerTurnMedian: Int,
    val toolsPerTurnMax: Int,
    val compactions: Int,
    val compactedSessions: Int,
)
