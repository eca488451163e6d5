/*
 * Exposes the manager's normalizeLogin as a (String) -> String function.
 */
package com.altatix.dashboard

internal class NormalizeLoginAltRef(
    private val manager: DefaultDashboardManager,
) : (String) -> String {
    override fun invoke(login: String): String = manager.normalizeLogin(login)
}
