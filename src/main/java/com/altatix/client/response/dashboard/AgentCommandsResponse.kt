package com.altatix.client.response.dashboard

/** Failing commands grouped by shape, with the range's run and failure totals. */
data class AgentCommandsResponse(
    val commands: List<AgentCommand>,
    val runs: Int,
    val failed: Int,
    val more: Int,
)

/** One command shape: an example as last written, its runs, failures and the latest error line. */
data class AgentCommand(
    val shape: String,
    val example: String?,
    val runs: Int,
    val failed: Int,
    val failedSessions: Int,
    val lastError: String?,
    val lastFailedAt: Long,
)
