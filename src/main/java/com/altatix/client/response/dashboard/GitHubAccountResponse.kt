package com.altatix.client.response.dashboard

/** An author's GitHub login and where it came from ("linked", "email", "found"); empty when unknown. */
data class GitHubAccountResponse(
    val login: String? = null,
    val source: String? = null,
)
