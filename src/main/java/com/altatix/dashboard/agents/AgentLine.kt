package com.altatix.dashboard.agents

/**
 * One line of change attributed to a session: the file it is in, a hash of the
 * line, when it was written, and the branch if known.
 */
data class AgentLine(
    val path: String,
    val hash: Int,
    val at: Long,
    val session: String,
    val branch: String?,
)
