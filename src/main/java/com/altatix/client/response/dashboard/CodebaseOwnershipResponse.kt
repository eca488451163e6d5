package com.altatix.client.response.dashboard

/** The ownership card: commit shares per area. */
data class CodebaseOwnershipResponse(
    val coverage: DashboardCoverage,
    val areas: List<AreaOwnership>,
    val authors: Int,
    val soleAreas: Int,
)

/** One area's authors, its top owner and the top three shares. */
data class AreaOwnership(
    val id: String,
    val title: String,
    val module: String,
    val commits: Int,
    val authors: Int,
    val topName: String,
    val topShare: Int,
    val top: List<AuthorShare>,
    val more: Int,
    val topId: String,
)

/** One author's commits in an area and their share of it. */
data class AuthorShare(
    val name: String,
    val commits: Int,
    val share: Int,
    val id: String,
)
