package com.altatix.client.response.dashboard

/** One written insight and the facts it cites. */
data class Insight(
    val kind: String,
    val title: String,
    val detail: String,
    val evidence: List<InsightEvidence>,
)
