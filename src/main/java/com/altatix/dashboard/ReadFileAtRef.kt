/*
 * Suspending adapter that forwards state and rev to manager.readFileAt, passing a null result
 * through.
 */
package com.altatix.dashboard

internal class ReadFileAtRef(
    private val manager: DefaultDashboardManager,
) : suspend (String, String) -> String? {
    override suspend fun invoke(state: String, rev: String): String? = manager.readFileAt(state, rev)
}
