package com.altatix.client.response.dashboard

/** The tests card: share of code commits that also change a test. */
data class CodebaseTestsResponse(
    val coverage: DashboardCoverage,
    val commits: Int,
    val withTests: Int,
    val share: Int,
    val areas: List<AreaTests>,
)

/** One area's code commits and how many also change a test. */
data class AreaTests(
    val id: String,
    val label: String,
    val category: String,
    val commits: Int,
    val withTests: Int,
    val share: Int,
)
