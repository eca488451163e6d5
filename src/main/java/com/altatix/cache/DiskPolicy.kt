package com.altatix.cache

import java.time.Duration

/** How long a disk store keeps an entry after it is written. */
data class DiskPolicy(val ttl: Duration)
