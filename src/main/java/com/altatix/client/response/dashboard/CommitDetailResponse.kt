package com.altatix.client.response.dashboard

/** One commit with its files, churn first, and whether an agent helped write it. */
data class CommitDetailResponse(
    val coverage: DashboardCoverage,
    val commit: AuthorCommit,
    val alias: String?,
    val author: String,
    val agent: String?,
    val byAgent: Boolean,
    val files: List<CommitFile>,
    val truncatedFiles: Int,
)

/** One changed file of a commit. */
data class CommitFile(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val binary: Boolean,
)
