package com.altatix.client.response

/**
 * One item of an agent session log: a tool call ("tool"), a message or a notice. A tool item is
 * sent again under the same [id] when its result arrives.
 */
data class AgentItemResponse(
    val id: String,
    val turnId: String,
    val kind: String,
    val text: String? = null,
    val startedAt: Long,
    val endedAt: Long? = null,
    val tool: String? = null,
    val category: String? = null,
    val path: String? = null,
    val command: String? = null,
    val status: String,
    val exitCode: Int? = null,
    val output: String? = null,
    val input: String? = null,
    val changes: List<AgentItemChange> = emptyList(),
)

/** One change an edit made, as unified diff lines ("+", "-", " "). */
data class AgentItemChange(
    val diff: List<String>,
)
