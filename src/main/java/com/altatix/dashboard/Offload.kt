package com.altatix.dashboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [block] on [Dispatchers.Default].
 */
internal suspend fun <T> offload(block: () -> T): T =
    withContext(Dispatchers.Default) { runOffloaded(block) }
