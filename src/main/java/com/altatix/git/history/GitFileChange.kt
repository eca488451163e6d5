package com.altatix.git.history

/**
 * One file a commit changed: its path, the path it had before a rename or copy, the status
 * (added, modified, deleted, renamed, copied), the lines added and removed, and whether it is
 * binary (then no lines are counted). [pathNow] is the path at the head after later renames.
 */
data class GitFileChange(
    val path: String,
    val oldPath: String?,
    val status: String,
    val added: Int,
    val removed: Int,
    val binary: Boolean,
    val pathNow: String = path,
)
