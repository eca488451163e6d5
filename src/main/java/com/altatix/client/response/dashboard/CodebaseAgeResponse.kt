package com.altatix.client.response.dashboard

/** The age card: code files bucketed by days since their last change. */
data class CodebaseAgeResponse(
    val coverage: DashboardCoverage,
    val buckets: List<AgeBucket>,
    val totalFiles: Int,
    val totalLines: Int,
    val undatedFiles: Int,
    val undatedLines: Int,
)

/** One age bucket; [maxDays] is null for the last, open one. */
data class AgeBucket(
    val label: String,
    val minDays: Int,
    val maxDays: Int?,
    val fileCount: Int,
    val lineCount: Int,
)
