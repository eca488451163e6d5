package com.altatix.client.response.dashboard

/** The scores card: nine 1–100 scores and their mean, or a [note] on why there are none. */
data class AuthorScoresResponse(
    val coverage: DashboardCoverage,
    val author: Person,
    val note: String? = null,
    val overall: Int? = null,
    val scores: List<Score> = emptyList(),
)

/** One score, how it is computed, the team's median and what the page shows for it. */
data class Score(
    val id: String,
    val title: String,
    val score: Int?,
    val why: String,
    val team: Int?,
    val evidence: List<ReviewEvidence>,
)
