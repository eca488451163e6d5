package com.altatix.client.response.dashboard

/** The risk card: bus factor and quiet top contributor per area. */
data class CodebaseRiskResponse(
    val coverage: DashboardCoverage,
    val areas: List<AreaRisk>,
    val topQuietAreas: Int,
    val quietThresholdDays: Int,
)

/** One area's knowledge concentration. */
data class AreaRisk(
    val id: String,
    val title: String,
    val owner: String?,
    val commits: Int,
    val contributors: Int,
    val busFactor: Int,
    val soleContributor: String,
    val soleContributorId: String,
    val soleContributorPct: Int,
    val soleContributorLastCommit: Long,
    val topQuiet: Boolean,
)
