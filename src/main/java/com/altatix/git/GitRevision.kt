package com.altatix.git

/** A resolved commit: the name it was asked by, its full sha and a name to show. */
data class GitRevision(
    val ref: String,
    val sha: String,
    val label: String,
)
