package com.altatix.cache

import java.time.Duration

/** Bounds of an in-memory cache: at most [maxEntries] entries, each kept for [ttl] after it loads, and at most [maxBytes] by estimate when given. */
data class MemoryPolicy(
    val maxEntries: Long,
    val ttl: Duration,
    val maxBytes: Long? = null,
)
