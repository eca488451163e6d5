package com.altatix.git

/** The user configured for a repository (`user.email`, `user.name`). */
data class GitUser(
    val email: String,
    val name: String? = null,
)
