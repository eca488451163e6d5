package com.altatix.client.response.dashboard

/** Files whose edits failed, with the range's edit and failure totals. */
data class AgentEditFailuresResponse(
    val failures: List<AgentEditFailure>,
    val edits: Int,
    val failed: Int,
    val more: Int,
)

/** One file's edits, failures per kind, its line count now and the latest error. */
data class AgentEditFailure(
    val path: String,
    val edits: Int,
    val failed: Int,
    val kinds: Map<String, Int>,
    val lines: Int?,
    val lastError: String?,
)
