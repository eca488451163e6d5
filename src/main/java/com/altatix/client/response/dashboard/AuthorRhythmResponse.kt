package com.altatix.client.response.dashboard

/** The author rhythm card: weekday × hour grid of the author's commits. */
data class AuthorRhythmResponse(
    val coverage: DashboardCoverage,
    val author: Person,
    val heatmap: List<List<Int>>,
    val busiestDay: Int?,
    val busiestHour: Int?,
    val weekend: Int,
    val timezones: Int,
)
