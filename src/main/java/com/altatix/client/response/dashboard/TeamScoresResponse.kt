package com.altatix.client.response.dashboard

/** The team scores card: each listed person's scores, rework and AI share. */
data class TeamScoresResponse(
    val coverage: DashboardCoverage,
    val people: List<TeamScored>,
)

/** One person's overall score, their scores, written lines, rework share and AI share. */
data class TeamScored(
    val personId: String,
    val overall: Int?,
    val scores: List<TeamValue>,
    val attempts: Int,
    val reworked: Int,
    val ai: Int,
    val note: String?,
)
