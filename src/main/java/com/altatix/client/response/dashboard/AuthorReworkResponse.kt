package com.altatix.client.response.dashboard

/** The rework card: what became of the lines an author wrote, and their AI-assisted share. */
data class AuthorReworkResponse(
    val coverage: DashboardCoverage,
    val author: Person,
    val written: Int,
    val reworked: Int,
    val reworkedShare: Int,
    val bySelf: Int,
    val byOthers: Int,
    val within7: Int,
    val within30: Int,
    val fixed: Int,
    val teamReworkedShare: Int,
    val reworksOthers: Int,
    val fixesOthers: Int,
    val reworkedCommits: List<ReworkedCommit>,
    val moreCommitsCount: Int,
    val fixCommits: Int,
    val reverted: Int,
    val aiCommits: Int,
    val aiShare: Int,
    val aiTools: List<String>,
    val aiReworkedShare: Int?,
    val otherReworkedShare: Int?,
    val aiWithTests: Int?,
    val otherWithTests: Int?,
    val traced: Int,
    val skipped: Int,
)

/** One commit whose lines were rewritten later, and how soon and by whom. */
data class ReworkedCommit(
    val sha: String,
    val parent: String?,
    val subject: String,
    val time: Long,
    val added: Int,
    val reworked: Int,
    val byOthers: Int,
    val fixed: Int,
    val share: Int,
    val firstAfterDays: Int?,
    val ai: String?,
)
