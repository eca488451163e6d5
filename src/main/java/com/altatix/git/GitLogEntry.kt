package com.altatix.git

/** One commit that changed a path: its sha, commit time in epoch ms and the changed paths under it. */
data class GitLogEntry(
    val sha: String,
    val time: Long,
    val files: List<String>,
)
