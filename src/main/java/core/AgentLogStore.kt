package core

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentPackage
import com.altatix.client.response.dashboard.AgentPackagesResponse
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.agents.SessionFacts
import java.time.ZoneId
import java.util.concurrent.CancellationException

class AgentLogStore(
    private val zone: ZoneId,
    private val codeMapLoader: suspend () -> CodeMap,
    private val cache: PriceCatalog?,
    private val corrections: CorrectionTracker,
) : AutoCloseable {

    /** Counts file tool uses per area since the range start, with the number of sessions behind them. */
    suspend fun listPackages(range: DashboardRange, agent: String?): AgentPackagesResponse {
        val (sessions, since) = loadSessions(range)
        val labeler = PathLabeler(loadCodeMap()?.let { CodeMapLookup.from(it) })
        val selected = sessions.filter { agent == null || it.agent == agent }

        val readers = mutableMapOf<String, MutableList<String>>()
        for (session in selected) {
            for (use in session.tools) {
                // Tool uses before since are skipped even inside loaded sessions.
                if (use.at < since || use.category !in FILE_CATEGORIES) continue
                if (!PathLabeler.isRelativePath(use.path)) continue
                // Each tool use adds one session id, so the list size counts calls and its
                // distinct ids count sessions.
                readers.getOrPut(labeler.areaOf(use.path.orEmpty())) { mutableListOf() }.add(session.sessionId)
            }
        }

        val packages = readers.map { (path, touched) ->
            AgentPackage(path, labeler.labelFor(path), touched.size, touched.distinct().size)
        }

        // Ties on call count are ordered by namespace, keeping the output order deterministic.
        return AgentPackagesResponse(
            packages.sortedWith(
                compareByDescending<AgentPackage> { it.calls }
                    .thenBy { it.namespace }
            )
        )
    }

    private fun estimateCost(sessions: List<SessionFacts>): Double? {
        val store = cache ?: return null
        val costs = sessions.mapNotNull { session ->
            val model = session.model ?: return@mapNotNull null
            val price = store.priceOf(model) ?: return@mapNotNull null
            // Cache writes cost 1.25x and cache reads 0.1x the input rate; prices are per million tokens.
            ((session.inputTokens - session.cacheReadTokens - session.cacheWriteTokens
                    + session.cacheWriteTokens * 1.25 + session.cacheReadTokens * 0.1)
                    * price.inputPerMillion + session.outputTokens * price.outputPerMillion) / 1E06
        }
        // Null rather than zero when there is no price catalog or no session has a priced model,
        // so an unpriced set is not reported as costing nothing.
        return costs.takeIf { it.isNotEmpty() }?.sum()
    }

    /**
     * Any loader failure falls back to null, and areas are then labeled without the map.
     */
    private suspend fun loadCodeMap(): CodeMap? = try {
        codeMapLoader()
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation still propagates, since the broad catch below would
        // otherwise swallow it.
        throw exception
    } catch (exception: Exception) {
        System.err.println("Agent insights without the codebase map: ${exception.message}")
        null
    }

    companion object {
        private val FILE_CATEGORIES: Set<String> = setOf(ToolCategory.READ, ToolCategory.WRITE)

        fun persisted(manager: CacheManager): CacheBucket =
            manager.bucket("Agent logs · session facts", 8, DiskPolicy(ttl = getCacheTtl()))

        fun correctionsBucket(manager: CacheManager): CacheBucket =
            CorrectionTracker.cacheBucket(manager)
    }
}
