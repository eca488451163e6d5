package com.altatix.client.response.dashboard

/** The author summary card: the person, their series and everyone's totals. */
data class AuthorSummaryResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val range: String,
    val points: List<AuthorPoint>,
    val commitsAll: Int,
    val addedAll: Int,
    val removedAll: Int,
    val newFiles: Int,
    val longestStreak: Int,
)

/** One bucket of the author's series, with everyone's commits beside it. */
data class AuthorPoint(
    val epoch: Long,
    val commits: Int,
    val added: Int,
    val removed: Int,
    val allCommits: Int,
)
