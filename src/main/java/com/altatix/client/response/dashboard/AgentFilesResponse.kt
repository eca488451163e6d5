package com.altatix.client.response.dashboard

/** The files agents worked on most. */
data class AgentFilesResponse(
    val files: List<AgentFile>,
    val more: Int,
)

/** One file's reads, edits, whole writes, failed edits, sessions, whether it exists and its fan-in. */
data class AgentFile(
    val path: String,
    val reads: Int,
    val edits: Int,
    val writes: Int,
    val editsFailed: Int,
    val sessions: Int,
    val exists: Boolean,
    val fanIn: Int?,
)
