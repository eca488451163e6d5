package com.altatix.client.response.dashboard

/** What a card counts: the branch and head, the range and the commits behind it. */
data class DashboardCoverage(
    val branch: String?,
    val head: String?,
    val range: String,
    val since: Long?,
    val generatedAt: Long,
    val commits: Int,
    val mergeCommits: Int,
    val pinnedAnchor: String?,
    val coverageTags: List<String>,
)
