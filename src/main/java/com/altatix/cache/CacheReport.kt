package com.altatix.cache

/** What a cache holds at the moment: its [size] against its [limit], with a short [note] on its rules. */
data class CacheReport(
    val name: String,
    val kind: String,
    val size: Int,
    val limit: Long,
    val note: String,
)
