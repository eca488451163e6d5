package com.altatix.client.response.dashboard

/** The treemap card: code lines per module. */
data class CodebaseTreemapResponse(
    val coverage: DashboardCoverage,
    val areas: List<TreemapArea>,
    val totalLines: Int,
)

/** One module's code lines, files and change totals. */
data class TreemapArea(
    val id: String,
    val title: String,
    val module: String?,
    val lines: Int,
    val fileCount: Int,
    val commits: Int,
    val additions: Int,
    val deletions: Int,
)
