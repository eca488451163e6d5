package com.altatix.client.response.dashboard

/** The hot-spots card: the top files and how many were cut. */
data class CodebaseHotSpotsResponse(
    val coverage: DashboardCoverage,
    val spots: List<HotSpot>,
    val more: Int,
)

/** One code file ranked by changes × (1 + fanIn) × lines. */
data class HotSpot(
    val path: String,
    val score: Long,
    val changes: Int,
    val fanIn: Int,
    val lines: Int,
    val added: Int,
    val removed: Int,
    val authors: Int,
    val lastChange: Long,
    val module: String,
    val mapPath: String,
)
