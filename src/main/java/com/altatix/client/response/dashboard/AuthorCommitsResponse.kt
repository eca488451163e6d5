package com.altatix.client.response.dashboard

/** One page of an author's commits and how many matching commits follow it. */
data class AuthorCommitsResponse(
    val coverage: DashboardCoverage,
    val author: Person,
    val commits: List<AuthorCommit>,
    val truncatedCount: Int,
)

/** The list-row shape of one commit. */
data class AuthorCommit(
    val sha: String,
    val parent: String?,
    val subject: String,
    val time: Long,
    val added: Int,
    val removed: Int,
    val fileCount: Int,
    val mainline: Boolean,
    val prNumber: Int?,
)
