package com.altatix.client.response.dashboard

/** One contributor (emails merged under one key) and their figures in the range. */
data class Person(
    val id: String,
    val name: String,
    val emails: List<String> = emptyList(),
    val login: String? = null,
    val isLocalUser: Boolean = false,
    val commits: Int = 0,
    val share: Int = 0,
    val added: Int = 0,
    val removed: Int = 0,
    val files: Int = 0,
    val activeDays: Int = 0,
    val firstCommit: Long? = null,
    val last: Long? = null,
)
