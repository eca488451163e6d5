package com.altatix.client.response.dashboard

/** The pulse card: per-bucket series and the range's totals. */
data class CodebasePulseResponse(
    val coverage: DashboardCoverage,
    val range: String,
    val series: List<PulsePoint>,
    val commits: Int,
    val authors: Int,
    val linesAdded: Int,
    val linesRemoved: Int,
    val files: Int,
)

/** One bucket of the pulse series, starting at [epoch]. */
data class PulsePoint(
    val epoch: Long,
    val commits: Int,
    val authors: Int,
    val linesAdded: Int,
    val linesRemoved: Int,
)
