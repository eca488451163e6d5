/*
 * Suspending wrapper that runs buildInput on Dispatchers.Default, so the DashboardBuilder is
 * assembled off the caller's dispatcher while the caller suspends until it is ready.
 */
package com.altatix.dashboard

import app.dashboard.DashboardBuilder
import com.altatix.git.GitUser
import com.altatix.git.history.GitHistory
import com.altatix.git.scope.GitScope
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDashboardBuilder(
    manager: DefaultDashboardManager,
    history: GitHistory,
    range: DashboardRange,
    nowMillis: Long,
    user: GitUser,
    mailmap: Map<String, String>,
    scope: GitScope,
    parts: List<Pair<GitScope.Part, GitHistory>>,
): DashboardBuilder = withContext(Dispatchers.Default) {
    // Any exception thrown by buildInput propagates out of withContext to the suspended caller.
    buildInput(history, range, nowMillis, manager, user, mailmap, scope, parts)
}
