package com.altatix.dashboard

import app.dashboard.AuthorHistory
import app.dashboard.DashboardBuilder

/** Function reference to DefaultDashboardManager.result; the string argument may be null. */
internal class ResultFunction(
    private val manager: DefaultDashboardManager,
) : (DashboardBuilder, String?) -> AuthorHistory {
    /**
     * A null s is passed through as-is; nothing here checks or replaces it.
     */
    override fun invoke(dashboardBuilder: DashboardBuilder, s: String?): AuthorHistory =
        manager.result(dashboardBuilder, s)
}
