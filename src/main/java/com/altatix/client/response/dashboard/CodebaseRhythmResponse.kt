package com.altatix.client.response.dashboard

/** The codebase rhythm card: weekday × hour commit grid and its figures. */
data class CodebaseRhythmResponse(
    val coverage: DashboardCoverage,
    val heatmap: List<List<Int>>,
    val busiestDay: Int?,
    val busiestHour: Int?,
    val weekendPercent: Int,
    val timezoneCount: Int,
    val commits: Int,
)
