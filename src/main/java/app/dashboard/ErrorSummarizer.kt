/*
 * Groups failed tool uses by classified error kind, giving each kind a count, its three
 * most-failing tools and the newest error, masked; the totals count every use passed in.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentErrorKind
import com.altatix.client.response.dashboard.AgentErrorsResponse
import com.altatix.dashboard.agents.ErrorKind
import com.altatix.dashboard.agents.ToolUse

// Rolls per-row tool_use.error into a small summary per error kind.
object ErrorSummarizer {

    fun summarize(tools: List<ToolUse>): AgentErrorsResponse {
        val failed = tools.filter { it.failed }
        val byKind = failed.groupBy { ErrorKind.classifyError(it.error) }
        // Kinds are sorted by failures descending, then id; tools tie on count by name, so counts
        // {b=2, a=2, c=1} give [a, b, c].
        val kinds = byKind.map { (kind, uses) ->
            val top = uses
                .groupingBy { it.tool }
                .eachCount()
                .entries
                .sortedWith(byCountDesc.thenBy { it.key })
                .take(3)
                .map { it.key }
            // Null when the newest use has no error text.
            val sample = uses.maxByOrNull { it.at }?.error?.let { SecretMasker.mask(it) }
            AgentErrorKind(
                kind.id,
                uses.size,
                top,
                sample,
            )
        }.sortedWith(byFailedDesc.thenBy { it.id })

        return AgentErrorsResponse(
            tools.size,
            failed.size,
            kinds,
        )
    }

    private val byCountDesc = compareByDescending<Map.Entry<String, Int>> { it.value }
    private val byFailedDesc = compareByDescending<AgentErrorKind> { it.failed }
}
