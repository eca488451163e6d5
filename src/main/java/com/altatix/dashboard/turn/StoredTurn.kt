/*
 * Holds one stored turn row with Long times and a nullable end time. state is a plain string, and
 * the companion constants name four state values.
 */
package com.altatix.dashboard.turn

/**
 * Stored representation of a turn row.
 */
data class StoredTurn(
    val id: String,
    val kind: String,
    val person: String,
    val range: String,
    val state: String,
    val startedAt: Long,
    val endedAt: Long?,
) {
    companion object {
        const val RUNNING = "running"
        const val FINISHED = "finished"
        const val FAILED = "failed"
        const val INTERRUPTED = "interrupted"
    }
}
