package com.altatix.client.response.dashboard

/** The author's stored insights and whether they still match the data ("ready", "stale", "none", "off"). */
data class AuthorInsightsResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val status: String,
    val headline: String?,
    val insights: List<Insight>,
    val model: String?,
    val generatedAt: Long?,
    val prompt: String?,
)
