package com.altatix.client.response.dashboard

/** The contributors card: per-bucket series for the top persons. */
data class CodebaseContributorsResponse(
    val coverage: DashboardCoverage,
    val dateLabels: String,
    val dateEpochs: List<Long>,
    val totalCommits: List<Int>,
    val persons: List<Contributor>,
    val hiddenPersons: Int,
    val maxCommitsPerDay: Int,
)

/** One person's commits and lines per bucket. */
data class Contributor(
    val person: Person,
    val commits: List<Int>,
    val added: List<Int>,
    val removed: List<Int>,
)
