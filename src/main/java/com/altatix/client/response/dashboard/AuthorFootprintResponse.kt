package com.altatix.client.response.dashboard

/** The author footprint card: where the author worked, per module and per layer path. */
data class AuthorFootprintResponse(
    val coverage: DashboardCoverage,
    val author: Person,
    val modules: List<AuthorArea>,
    val paths: List<AuthorArea>,
    val soleAreas: Int,
    val topAreas: Int,
)

/** The author's commits in one area against everyone's; [role] is "sole", "top" or "". */
data class AuthorArea(
    val id: String,
    val label: String,
    val path: String?,
    val commits: Int,
    val areaCommits: Int,
    val share: Int,
    val added: Int,
    val removed: Int,
    val files: Int,
    val role: String,
)
