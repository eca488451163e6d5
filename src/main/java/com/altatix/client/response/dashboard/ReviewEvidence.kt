package com.altatix.client.response.dashboard

/**
 * One citable item: a metric, commit, file, area or person. [path] is the sha, path or person id,
 * [base] a commit's first parent, [line] a cited line of a file.
 */
data class ReviewEvidence(
    val kind: String,
    val label: String,
    val path: String? = null,
    val base: String? = null,
    val value: String? = null,
    val line: Int? = null,
)
