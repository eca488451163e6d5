package com.altatix.client.response.dashboard

/** The commit-sizes card: commits binned by changed lines. */
data class CodebaseCommitSizesResponse(
    val coverage: DashboardCoverage,
    val bins: List<SizeBin>,
    val totalCommits: Int,
    val medianSize: Int,
    val p90Size: Int,
)

/** One size bin; [max] is null for the open last bin. */
data class SizeBin(
    val label: String,
    val min: Int,
    val max: Int?,
    val count: Int,
)
