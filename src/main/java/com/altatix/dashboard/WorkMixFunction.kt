/*
 * Wraps a WorkMixBuilder as a plain two-argument function value, so any code that expects a
 * (DashboardBuilder, CodeMap) -> CodebaseWorkMixResponse can be handed it.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseWorkMixResponse
import com.altatix.codemap.CodeMap
import app.dashboard.DashboardBuilder
import app.dashboard.WorkMixBuilder

/** Function reference to [WorkMixBuilder.buildWorkMix], used by DefaultDashboardManager. */
internal class WorkMixFunction(
    private val builder: WorkMixBuilder,
) : (DashboardBuilder, CodeMap) -> CodebaseWorkMixResponse {
    /**
     * Both arguments go straight to buildWorkMix and its result is returned as is, with no checks
     * or caching here.
     */
    override fun invoke(dashboardBuilder: DashboardBuilder, codeMap: CodeMap): CodebaseWorkMixResponse =
        builder.buildWorkMix(dashboardBuilder, codeMap)
}
