/*
 * Assembles the DashboardBuilder input from a git history, range, current time in millis, user and
 * mailmap, with the time zone read from the manager on each call.
 */
package com.altatix.dashboard

import app.dashboard.DashboardBuilder
import com.altatix.git.GitUser
import com.altatix.git.history.GitHistory
import com.altatix.git.scope.GitScope
import kotlin.Pair

internal fun buildInput(
    history: GitHistory,
    range: DashboardRange,
    nowMillis: Long,
    manager: DefaultDashboardManager,
    user: GitUser,
    mailmap: Map<String, String>,
    scope: GitScope,
    parts: List<Pair<GitScope.Part, GitHistory>>,
): DashboardBuilder {
    val zone = manager.getZone()

    // Part directories are only passed on when the scope covers all parts.
    val partDirs = if (scope.all) parts.map { (part, _) -> part.dir } else emptyList()

    return DashboardBuilder(
        history = history,
        range = range,
        now = nowMillis,
        zone = zone,
        addedBy = user,
        mailmap = mailmap,
        partDirs = partDirs,
    )
}
