/*
 * Wraps a CodebaseTreemapBuilder as a (DashboardBuilder, CodeMap) function that passes both
 * arguments unchanged to buildTreemap and returns its response as is.
 */
package com.altatix.dashboard

import app.dashboard.CodebaseTreemapBuilder
import app.dashboard.DashboardBuilder
import com.altatix.client.response.dashboard.CodebaseTreemapResponse
import com.altatix.codemap.CodeMap

internal class CodebaseTreemapRef(
    private val builder: CodebaseTreemapBuilder,
) : (DashboardBuilder, CodeMap) -> CodebaseTreemapResponse {
    override fun invoke(input: DashboardBuilder, map: CodeMap): CodebaseTreemapResponse = builder.buildTreemap(input, map)
}
