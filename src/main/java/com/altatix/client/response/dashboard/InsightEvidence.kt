package com.altatix.client.response.dashboard

/** One fact an insight or answer can cite: a metric, area, file or person, with its value. */
data class InsightEvidence(
    val kind: String,
    val label: String,
    val path: String? = null,
    val value: String? = null,
)
