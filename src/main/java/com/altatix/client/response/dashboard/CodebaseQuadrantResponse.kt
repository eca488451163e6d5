package com.altatix.client.response.dashboard

/** The quadrant card: changes against lines per code file, with the medians. */
data class CodebaseQuadrantResponse(
    val coverage: DashboardCoverage,
    val files: List<QuadrantFile>,
    val omittedFiles: Int,
    val medianChanges: Int,
    val medianLines: Int,
)

/** One code file's changes, lines, fan-in and module. */
data class QuadrantFile(
    val path: String,
    val changes: Int,
    val lines: Int,
    val fanIn: Int,
    val module: String,
)
