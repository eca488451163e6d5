package com.altatix.dashboard.insight

import com.altatix.client.response.dashboard.ReviewDimension
import com.altatix.client.response.dashboard.ReviewLevel

/**
 * One stored review. [hash] is the fingerprint of what it reviewed; [commitsRead] is how many
 * commits went into it, and [looked] lists which commits those were.
 */
data class StoredReview(
    val hash: String,
    val headline: String? = null,
    val dimensions: List<ReviewDimension> = emptyList(),
    /** Limits of this review. */
    val limits: List<String> = emptyList(),
    val looked: List<String> = emptyList(),
    val commitsRead: Int = 0,
    val model: String? = null,
    val writtenAt: Long = 0L,
    val prompt: String? = null,
    /** Level of the review; may be null. */
    val level: ReviewLevel? = null,
)
