package com.altatix.client.request

/** What to draft a "rule" or "skill" from: one failing command, repeated instruction or question. */
data class AgentNoteDraftRequest(
    val kind: String,
    val command: String?,
    val prompt: String?,
    val question: String?,
)
