package com.altatix.dashboard

import com.altatix.codemap.CodeMap

/**
 * Suspends until manager.codemap.fetch() returns and passes its result straight through.
 */
internal suspend fun loadCodemap(manager: DefaultDashboardManager): CodeMap =
    manager.codemap.fetch()
