package com.altatix.git

/** Lines a commit removed from [path], all written by the commit [origin]. */
data class GitRemoval(
    val path: String,
    val origin: String,
    val lines: Int,
)
