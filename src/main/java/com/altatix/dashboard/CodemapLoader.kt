package com.altatix.dashboard

import com.altatix.codemap.CodeMap
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until manager.codemap.fetch() returns and passes its result straight through.
 */
internal suspend fun loadCodemap(manager: DefaultDashboardManager): CodeMap =
    manager.codemap.fetch()

/** Suspend body that loads the codebase map through the manager's code map source. */
internal class CodeMapLoader(
    private val manager: DefaultDashboardManager,
) {
    /**
     * Reads manager.codemap on each call instead of capturing it at construction.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope): CodeMap = manager.codemap.loadCodeMap()
}
