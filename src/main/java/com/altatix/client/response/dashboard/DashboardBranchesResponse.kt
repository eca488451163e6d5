package com.altatix.client.response.dashboard

/** The repository's branches, trunk first, with the chosen, trunk and checked-out branch. */
data class DashboardBranchesResponse(
    val branches: List<String>,
    val chosen: String?,
    val trunk: String?,
    val current: String?,
)
