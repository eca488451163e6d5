package com.altatix.client.response.dashboard

/** Two authors side by side, with the files and areas they share. */
data class AuthorCompareResponse(
    val coverage: DashboardCoverage,
    val a: CompareSide,
    val b: CompareSide,
    val sharedFiles: Int,
    val sharedAreas: List<SharedArea>,
)

/** One author's scores, rework, test share, areas and AI share. */
data class CompareSide(
    val author: Person,
    val overall: Int?,
    val scores: List<Score>,
    val written: Int,
    val reworkedShare: Int,
    val testShare: Int,
    val soleAreas: Int,
    val topAreas: Int,
    val aiShare: Int,
)

/** An area both authors worked in: their commits and everyone's. */
data class SharedArea(
    val id: String,
    val label: String,
    val path: String?,
    val left: Int,
    val right: Int,
    val areaCommits: Int,
)
