package com.altatix.client.request

/** A note to add: a "rule" goes in [file], a "skill" becomes its own file named [skill]. */
data class AgentNoteRequest(
    val kind: String,
    val text: String,
    val file: String?,
    val skill: String?,
)
