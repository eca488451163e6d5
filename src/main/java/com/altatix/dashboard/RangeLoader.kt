/*
 * Lets a DefaultDashboardManager be called as a suspend function that turns a DashboardRange into
 * a RepoSession.
 */
package com.altatix.dashboard

import app.dashboard.RepoSession

/** Suspend function reference to DefaultDashboardManager.buildRange. */
internal class RangeLoader(
    private val manager: DefaultDashboardManager,
) {
    /**
     * Suspends until buildRange returns its session.
     */
    suspend operator fun invoke(range: DashboardRange): RepoSession =
        manager.buildRange(range)
}
