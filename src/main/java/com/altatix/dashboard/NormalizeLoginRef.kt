/*
 * Adapts manager.normalizeLogin to a plain (String) -> String function value.
 */
package com.altatix.dashboard

internal class NormalizeLoginRef(
    private val manager: DefaultDashboardManager,
) : (String) -> String {
    override fun invoke(login: String): String = manager.normalizeLogin(login)
}
