package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentPromptCluster
import com.altatix.client.response.dashboard.AgentPromptsResponse
import com.altatix.client.response.dashboard.AgentSurvivalGroup
import com.altatix.client.response.dashboard.AgentSurvivalResponse
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.agents.LineOutcome
import java.nio.file.Path
import java.time.ZoneId

class AgentLogStore internal constructor(
    root: Path?,
    private val zone: ZoneId,
    nowMs: () -> Long = System::currentTimeMillis,
    git: GitClient = GitCliGitClient(),
) : AutoCloseable {
    private val cache = createCache(Jvm.cacheBuilder())
    private val logStore = CorrectionStore(createStore(Jvm.cacheBuilder()), nowMs)
    private val fileLines = LineHistoryResolver(git)

    suspend fun fetchPrompts(
        range: DashboardRange,
        platform: String? = null,
        limit: Int = 15,
        session: String? = null,
    ): AgentPromptsResponse {
        val (sessions, _, since) = loadFilteredSessions(range, platform, session)
        // Prompts starting with "/" are commands and are not counted.
        val prompts = buildList {
            // The session id goes into the item's `path`, so counting distinct paths counts
            // sessions.
            sessions.forEach { gd ->
                gd.plainPromptsSince(since).forEach { p ->
                    p.text?.takeIf { !it.startsWith("/") }?.let { add(DuplicateGrouper.Item(gd.facts().sessionId, p.at, it)) }
                }
            }
        }
        // Keep only prompts repeated at least three times across at least two sessions.
        val clusters =
            DuplicateGrouper
                .groupNearDuplicates(prompts)
                .filter { group -> group.size >= 3 && group.map { it.path }.distinct().size >= 2 }
                .map { group ->
                    val text = group.first().text
                    // The group's first text represents the cluster. Variants leave out that item
                    // and any copy of its text, and keep at most three distinct ones.
                    AgentPromptCluster(
                        text = text,
                        count = group.size,
                        sessions = group.map { it.path }.distinct().size,
                        first_at = group.minOf { it.offset },
                        last_at = group.maxOf { it.offset },
                        variants = group.drop(1).map { it.text }.distinct().filterNot { it == text }.take(3),
                    )
                }
        // Returns at most `limit` clusters, the number of prompts considered, and how many
        // clusters were dropped. For example, 20 clusters with limit 15 gives 5; with fewer than
        // `limit` clusters it gives 0.
        return AgentPromptsResponse(clusters.take(limit), prompts.size, (clusters.size - limit).coerceAtLeast(0))
    }

    suspend fun fetchSurvival(
        range: DashboardRange,
        platform: String?,
        limit: Int,
        session: String?,
    ): AgentSurvivalResponse {
        val (sessions, lookup, since) = loadFilteredSessions(range, platform, session)
        val lines = collectLines(sessions, since)
        val repo = requireFolder()
        val resolved = fileLines.resolveOutcomes(repo, lines)
        // UNKNOWN outcomes are left out of every group, but their count is reported as `unknown`.
        val totals = resolved.filterValues { it != LineOutcome.UNKNOWN }
        val byPath =
            totals.entries.groupBy { it.key.path }
                .map { (path, e) -> buildSurvivalGroup(path, path, e.map { it.value }) }
                .sortedWith(compareByDescending<AgentSurvivalGroup> { it.lines }.thenBy { it.label }.thenBy { it.id })
        val byArea =
            totals.entries.groupBy { lookup.areaOf(it.key.path) }
                .map { (prefix, e) -> buildSurvivalGroup(prefix, lookup.labelFor(prefix), e.map { it.value }) }
                .sortedWith(compareByDescending<AgentSurvivalGroup> { it.lines }.thenBy { it.id })
        val byBranch =
            totals.entries.groupBy { it.key.branch.orEmpty() }
                .map { (branch, e) ->
                    buildSurvivalGroup(branch, branch.ifEmpty { "(no branch)" }, e.map { it.value })
                }
                .sortedWith(compareByDescending<AgentSurvivalGroup> { it.lines }.thenBy { it.id })
        // Overall covers every known line, whatever its path, area or branch.
        val overall = buildSurvivalGroup("", "All", totals.values.toList())
        return AgentSurvivalResponse(
            overall = overall,
            by_area = byArea,
            by_branch = byBranch,
            by_path = byPath.take(limit),
            unknown = resolved.size - totals.size,
            by_path_truncated = (byPath.size - limit).coerceAtLeast(0),
        )
    }

    companion object {
        fun createCache(factory: CacheFactory): KeyValueCache =
            factory.open("Agent logs \u00b7 session facts", 8, DiskPolicy(ttl = factsTtl()))

        fun createStore(factory: CacheFactory): KeyValueCache = CorrectionStore.createStore(factory)
    }
}
