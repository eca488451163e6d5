package com.altatix.dashboard.agents

/** One tool use flattened into a filterable row. */
data class ToolUse(
    val tool: String,
    val category: String,
    val path: String? = null,
    val command: String? = null,
    val status: String,
    val error: String? = null,
    val at: Long,
    val turn: Int = -1,
    val added: List<Int> = emptyList(),   // lines this edit added
    val removed: List<Int> = emptyList()  // lines this edit removed
) {
    /**
     * Only the exact string "failed" counts; "Failed" or any other status reads as not failed.
     */
    val failed: Boolean get() = status == "failed"
}
