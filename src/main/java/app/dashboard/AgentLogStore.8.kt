package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentRangeResponse
import com.altatix.client.response.dashboard.AgentSurvivalGroup
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.agents.AgentLine
import com.altatix.dashboard.agents.LineOutcome
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Builds the dashboard's **agent logs** tab from local agent session logs.
 */
internal class AgentLogStore(
    private val client: CodeDashboardClient,
    private val zone: ZoneId,
    private val cache: ShapeCache,
    private val logStore: DashboardLineLogStore,
    private val fileLines: AgentFileLines,
) : AutoCloseable {

    /** A range-wide summary: the files agents added lines to, and how those lines survived per area. */
    suspend fun loadRange(agent: String?, session: String?): AgentRangeResponse {
        val repo = requireFolder()

        // Sessions are always loaded for the full range here, whatever the caller shows.
        val range = loadSessions(DashboardRange.ALL).first
        val (sessions, labeler) = buildSessionRecords(range, null)

        // For each path and added line, the agents that wrote it.
        val agentsByLine = HashMap<String, HashMap<Int, HashSet<String>>>()
        for (g in sessions) {
            g.tools
                .filter { it.added.isNotEmpty() && PathRules.isRelativePath(it.path) }
                .forEach { tool ->
                    val lines = agentsByLine.getOrPut(tool.path ?: "") { HashMap() }
                    for (line in tool.added) {
                        // A set per line, so an agent that wrote the same line in several sessions
                        // is listed once.
                        lines.getOrPut(line.toInt()) { HashSet() }.add(g.facts.agent)
                    }
                }
        }
        // The scan blocks on disk, so it runs on the IO dispatcher; cancelling the coroutine
        // interrupts it.
        val rangeFiles = runInterruptible(Dispatchers.IO) { scanRangeFiles(repo, agent, session, agentsByLine) }

        // Files with agent-added lines, and the areas they fall in.
        val scoped = rangeFiles.filter { it.first.agent > 0 }
        // Areas come from the path in each scanned file triple, so survival is limited to areas
        // that still hold agent lines.
        val areas = scoped.mapTo(HashSet()) { labeler.areaOf(it.third) }

        // Per-area SURVIVAL over the same areas; outcomes that could not be resolved are left out.
        val survival = if (areas.isEmpty()) {
            // No file has agent-added lines, so outcome resolution is skipped entirely.
            emptyList()
        } else {
            // Passing 0 keeps every tool write, so survival covers the whole loaded range and is
            // not cut by time.
            val lines = collectLines(sessions, 0L)
                .filter { labeler.areaOf(it.path) in areas }
            val outcomes = fileLines.resolveOutcomes(repo, lines)
                .filter { (_, outcome) -> outcome != LineOutcome.UNKNOWN }
            outcomes.entries
                .groupBy({ labeler.areaOf(it.key.path) }, { it.value })
                .map { (area, results) ->
                    buildSurvivalGroup(area, labeler.labelOf(area), results)
                }
                .sortedWith(SurvivalLinesComparator())
        }

        // Totals count added lines in every scanned file; agentAdded counts only the agent share.
        return AgentRangeResponse(
            totals = rangeFiles.sumOf { it.first.added },
            agentAdded = rangeFiles.sumOf { it.first.agent },
            agents = scoped.flatMap { it.second }.distinct().sorted(),
            files = scoped.map { it.first }.sortedWith(RangeFileComparator()),
            survival = survival,
        )
    }

    /** Every line agents added since [since], keeping the earliest write of each (path, hash). */
    private fun collectLines(sessions: List<GitData>, since: Long): List<AgentLine> {
        var lines = sessions
            .flatMap { g ->
                g.tools
                    .filter { tool -> tool.at >= since && tool.added.isNotEmpty() && PathRules.isRelativePath(tool.path) }
                    .flatMap { tool ->
                        val path = tool.path ?: ""
                        tool.added.map {
                            AgentLine(path, it.toInt(), tool.at, g.facts.sessionId, g.facts.branch)
                        }
                    }
            }
        // The same (path, hash) written more than once counts once, at its earliest write.
        lines = lines.groupBy { it.path to it.hash }.values.map { variants -> variants.minBy { it.at } }
        return lines
    }

    /** Counts each outcome among an area's resolved lines. */
    private fun buildSurvivalGroup(area: String, label: String, results: List<LineOutcome>): AgentSurvivalGroup {
        fun count(o: LineOutcome) = results.count { it == o }
        return AgentSurvivalGroup(
            area = area, label = label, added = results.size,
            kept = count(LineOutcome.KEPT), uncommitted = count(LineOutcome.UNCOMMITTED),
            rewrittenSoon = count(LineOutcome.REWRITTEN_SOON), rewritten = count(LineOutcome.REWRITTEN),
            dropped = count(LineOutcome.DROPPED),
        )
    }

    companion object {
        fun createCache(store: ShapeCacheStore) =
            store.forShape("Agent logs · session facts", maxTotalSizeMb = 8, DiskPolicy(ttl = cacheTtl()))

        fun createStore(store: ShapeCacheStore) = DashboardLineLogStore.createCache(store)
    }
}
