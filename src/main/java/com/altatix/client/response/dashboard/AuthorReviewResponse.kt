package com.altatix.client.response.dashboard

/**
 * The author's stored review and its status, with the key of a review still running and the
 * state of the latest interrupted or failed turn.
 */
data class AuthorReviewResponse(
    val meta: DashboardCoverage,
    val gitInsights: Person,
    val reviewStatus: String,
    val headline: String?,
    val dimensions: List<ReviewDimension>,
    val limits: List<String>,
    val looked: List<String>,
    val commitsRead: Int,
    val model: String?,
    val writtenAt: Long?,
    val prompt: String?,
    val level: ReviewLevel?,
    val inFlightKey: String? = null,
    val turnState: String? = null,
    val turnId: String? = null,
)

/** One reviewed dimension: its summary, an optional level and the findings behind it. */
data class ReviewDimension(
    val id: String,
    val title: String,
    val level: String?,
    val summary: String,
    val findings: List<ReviewFinding>,
)

/** One claim, its basis ("measured", "read", "inferred") and the evidence cited for it. */
data class ReviewFinding(
    val claim: String,
    val basis: String,
    val evidence: List<ReviewEvidence>,
)

/** The rung on the ladder the review places the author at, and why. */
data class ReviewLevel(
    val title: String,
    val confidence: String,
    val summary: String,
    val evidence: List<ReviewEvidence>,
)
