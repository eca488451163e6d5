package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentActivityResponse
import com.altatix.client.response.dashboard.AgentLayersResponse
import com.altatix.client.response.dashboard.AgentOverviewResponse
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.DashboardRange
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex

/**
 * Builds the agent-log dashboard responses from the workspace's agent session records.
 */
class AgentLogStore(
    private val folderProvider: () -> Path,
    private val client: DataSource,
    private val tracker: TaskTracker = TaskTracker.defaultTracker(),
    factsCache: Cache? = null,
    agents: List<Agent> = DataSources.agents(client),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val codeMapLoader: suspend () -> CodeMap? = { null },
    private val cache: MetricsObserver? = null,
    logCache: Cache? = null,
) : AutoCloseable {
    private val logStore = CorrectionStore(logCache)

    // SupervisorJob keeps one failed child from cancelling the scope and its siblings. The scope
    // lives until close() cancels it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Session insights and line history share this scope, so close() also stops their background
    // work.
    private val sessionFacts = SessionInsights(agents, factsCache, scope)
    private val fileLines = LineHistoryResolver(client, scope)
    private val mutex = Mutex()

    /** Reports the session-facts and line-history caches to [sink]. */
    fun exportMetrics(sink: MetricSink) {
        sink.record("Agent logs · session facts in memory", sessionFacts.cache)
        sink.record("Agent lines · file lines by commit", fileLines.cache)
    }

    /** Cancels the store's background scope. */
    override fun close() {
        scope.cancel()
    }

    /**
     * The dashboard KPIs for one period, agent, and branch. Days are counted in [zone].
     */
    suspend fun overview(
        range: DashboardRange,
        agent: String?,
        branch: String?,
    ): AgentOverviewResponse {
        // The facts are left unfiltered here because the agent list below must include every agent
        // in the period, not only the selected one.
        val (facts, since) = loadSessions(range)
        // A null agent keeps sessions from all agents.
        val sessions = facts.filter { agent == null || it.agent == agent }
        val built = buildSessionRecords(sessions, branch)
        // Only sessions with activity at or after since are counted as in view. The sessions total
        // still counts every session that matches the agent.
        val shown = built.first.filter { it.hasActivitySince(since) }
        val prompts = shown.flatMap { it.plainPromptsSince(since) }
        val actions = shown.flatMap { it.tools().filter { a -> a.at >= since } }
        val agents = facts.map { it.agent }.distinct().sorted()
        // Prompts are grouped by local date in the zone. For example, prompts at 23:30 and 00:30
        // count as two days.
        val days = prompts.map { Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate() }.distinct().size
        return AgentOverviewResponse(
            agents = agents,
            sessions = sessions.size,
            sessionsInView = shown.size,
            prompts = prompts.size,
            days = days,
            inputTokens = shown.sumOf { it.facts().inputTokens },
            outputTokens = shown.sumOf { it.facts().outputTokens },
            calls = actions.size,
            failed = actions.count { it.failed },
            denied = actions.count { it.status == "denied" },
            interrupted = shown.sumOf { it.interruptedPromptsSince(since).size },
            firstAt = prompts.minOfOrNull { it.at },
            lastAt = prompts.maxOfOrNull { it.at },
        )
    }

    /**
     * The activity view for one period, agent, and branch.
     */
    suspend fun activity(
        range: DashboardRange,
        agent: String?,
        branch: String?,
    ): AgentActivityResponse {
        val (sessions, _, since) = loadFilteredSessions(range, agent, branch)
        return AgentActivityMapper.build(sessions, since, clock(), zone)
    }

    /**
     * The layer breakdown for one period, agent, and branch, rolled up onto the code map.
     * Reports not coverable when no code map is available.
     */
    suspend fun layers(
        range: DashboardRange,
        agent: String?,
        branch: String?,
    ): AgentLayersResponse {
        requireFolder()
        // Without a code map, the response reports not coverable and sessions are never loaded.
        val codeMap = loadCodeMap() ?: return AgentLayersResponse(coverable = false, layers = emptyList(), coveredAttempts = 0)
        val (sessions, _, since) = loadFilteredSessions(range, agent, branch)
        return AgentLayersBuilder.build(sessions, since, codeMap, CodeMapLookup.obtain(codeMap))
    }

    companion object {
        private val fileCategories = setOf("read", "edit")

        /**
         * Disk entries for session facts expire after 90 days.
         */
        private val cacheTtl: Duration = Duration.ofDays(90)

        fun createCache(builder: CacheBuilder): Cache = builder.build("Agent logs · session facts", 8, DiskPolicy(ttl = cacheTtl))

        fun createStore(builder: CacheBuilder): Cache = CorrectionStore.Factory.create(builder)

        private val WHITESPACE = Regex("\\s+")
    }
}
