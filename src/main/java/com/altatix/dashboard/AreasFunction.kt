/*
 * Wraps an AreaAggregator as a plain two-argument function value, so any code that expects a
 * (DashboardBuilder, CodeMap) -> CodebaseAreasResponse can be handed it.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseAreasResponse
import com.altatix.codemap.CodeMap
import app.dashboard.AreaAggregator
import app.dashboard.DashboardBuilder

/** Function reference to [AreaAggregator.buildResponse], used by DefaultDashboardManager. */
internal class AreasFunction(
    private val builder: AreaAggregator,
) : (DashboardBuilder, CodeMap) -> CodebaseAreasResponse {
    /**
     * Passes both arguments through unchanged and returns whatever buildResponse gives back, with
     * no checks or caching of its own.
     */
    override fun invoke(dashboardBuilder: DashboardBuilder, codeMap: CodeMap): CodebaseAreasResponse =
        builder.buildResponse(dashboardBuilder, codeMap)
}
