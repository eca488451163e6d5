/*
 * Supplies the manager's scopeId as a no-argument String function.
 */
package com.altatix.dashboard

internal class ScopeIdRef(
    private val manager: DefaultDashboardManager,
) : () -> String {
    override fun invoke(): String = manager.scopeId()
}
