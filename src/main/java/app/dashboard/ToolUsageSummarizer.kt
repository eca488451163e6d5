package app.dashboard

import com.altatix.client.response.dashboard.AgentTool
import com.altatix.client.response.dashboard.AgentToolsResponse
import com.altatix.dashboard.agents.ToolUse

/**
 * Derives the tool-usage breakdown from raw [ToolUse] records: one [AgentTool] row per distinct
 * tool, with call/fail/denied counts and the tool's category, ordered by calls desc / name asc,
 * capped at the top `limit` rows (the number of hidden rows is reported too), alongside the total
 * call count across *all* tools. A tool's category is taken from its first record.
 */
object ToolUsageSummarizer {

    /**
     * Each tool's category comes from its first record in input order, because the LinkedHashMap
     * keeps groups in first-seen order. Every group holds at least one record, so first() never
     * throws.
     */
    fun summarizeTools(toolUses: List<ToolUse>, limit: Int): AgentToolsResponse {
        val groups = LinkedHashMap<String, MutableList<ToolUse>>()
        for (u in toolUses) groups.getOrPut(u.tool) { mutableListOf() }.add(u)

        val all = groups.map { (tool, uses) ->
            AgentTool(
                tool = tool,
                category = uses.first().category,
                calls = uses.size,
                failed = uses.count { it.failed },
                denied = uses.count { it.status == "denied" },
            )
        }.sortedWith(compareByDescending<AgentTool> { it.calls }.thenBy { it.tool })

        // totalCalls counts every record, including hidden tools. For 12 tools and limit 5, 7 are
        // hidden; a limit above the tool count gives 0. take() throws on a negative limit.
        return AgentToolsResponse(
            tools = all.take(limit),
            totalCalls = toolUses.size,
            more = (all.size - limit).coerceAtLeast(0),
        )
    }
}
