/*
 * Wraps a CodebaseAgeBuilder as a plain two-argument function value, so any code that expects a
 * (DashboardBuilder, CodeMap) -> CodebaseAgeResponse can be handed it.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseAgeResponse
import com.altatix.codemap.CodeMap
import app.dashboard.CodebaseAgeBuilder
import app.dashboard.DashboardBuilder

/** Function reference to [CodebaseAgeBuilder.buildResponse], used by DefaultDashboardManager. */
internal class AgeFunction(
    private val builder: CodebaseAgeBuilder,
) : (DashboardBuilder, CodeMap) -> CodebaseAgeResponse {
    /**
     * Passes both arguments through unchanged and returns whatever buildResponse gives back, with
     * no checks or caching of its own.
     */
    override fun invoke(dashboardBuilder: DashboardBuilder, codeMap: CodeMap): CodebaseAgeResponse =
        builder.buildResponse(dashboardBuilder, codeMap)
}
