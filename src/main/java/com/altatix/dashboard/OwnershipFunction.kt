/*
 * Wraps an OwnershipCalculator as a plain two-argument function value, so any code that expects a
 * (DashboardBuilder, CodeMap) -> CodebaseOwnershipResponse can be handed it.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseOwnershipResponse
import com.altatix.codemap.CodeMap
import app.dashboard.DashboardBuilder
import app.dashboard.OwnershipCalculator

/** Function reference to [OwnershipCalculator.buildOwnership], used by DefaultDashboardManager. */
internal class OwnershipFunction(
    private val calculator: OwnershipCalculator,
) : (DashboardBuilder, CodeMap) -> CodebaseOwnershipResponse {
    /**
     * Both arguments go straight to buildOwnership, not buildResponse, and its result is returned
     * as is, with no checks or caching here.
     */
    override fun invoke(dashboardBuilder: DashboardBuilder, codeMap: CodeMap): CodebaseOwnershipResponse =
        calculator.buildOwnership(dashboardBuilder, codeMap)
}
