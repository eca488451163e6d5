package com.altatix.dashboard.insight

import com.altatix.client.response.dashboard.Insight

/**
 * One stored insight set. [hash] is the fingerprint it was stored under.
 */
data class StoredInsights(
    val hash: String,
    val headline: String? = null,
    val insights: List<Insight> = emptyList(),
    val model: String? = null,
    val writtenAt: Long = 0L,
    /** The prompt this set was generated from. */
    val prompt: String? = null,
)
