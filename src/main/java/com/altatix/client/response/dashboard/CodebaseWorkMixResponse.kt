package com.altatix.client.response.dashboard

/** The work-mix card: commits per work category per date bucket. */
data class CodebaseWorkMixResponse(
    val coverage: DashboardCoverage,
    val resolution: String,
    val buckets: List<Long>,
    val categories: List<WorkSeries>,
)

/** One work category's counts per bucket and its total. */
data class WorkSeries(
    val id: String,
    val label: String,
    val counts: List<Int>,
    val total: Int,
)
