/*
 * Adapts a CodebaseTestsMapper to a (DashboardBuilder, CodeMap) function, so callers can produce
 * the tests response without holding the mapper itself.
 */
package com.altatix.dashboard

import app.dashboard.CodebaseTestsMapper
import app.dashboard.DashboardBuilder
import com.altatix.client.response.dashboard.CodebaseTestsResponse
import com.altatix.codemap.CodeMap

internal class CodebaseTestsRef(
    private val mapper: CodebaseTestsMapper,
) : (DashboardBuilder, CodeMap) -> CodebaseTestsResponse {
    override fun invoke(input: DashboardBuilder, map: CodeMap): CodebaseTestsResponse = mapper.build(input, map)
}
