package com.altatix.client.response.dashboard

/** The coupling card: one page of files that change together without an import link. */
data class CodebaseCouplingResponse(
    val coverage: DashboardCoverage,
    val items: List<CoupledPair>,
    val hidden: Int,
    val commitsAnalyzed: Int,
    val skippedLargeCommits: Int,
    val maxFilesPerCommit: Int,
    val page: Int,
    val pageSize: Int,
    val totalPairs: Int,
)

/** Two files, how often they change together and alone, and the strength in percent. */
data class CoupledPair(
    val a: String,
    val b: String,
    val together: Int,
    val aEdits: Int,
    val bEdits: Int,
    val strength: Int,
)
