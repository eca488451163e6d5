package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.agents.AgentCards
import java.time.ZoneId
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Builds the agent-log dashboard cards for one range, optional project and effort tier.
 */
class AgentLogStore(
    private val client: Client,
    private val zone: ZoneId,
    private val cache: Observer,
    private val logStore: CorrectionStore,
) : AutoCloseable {
    companion object {
        // Cache of per-session facts, holding up to 8 entries and expiring after the cache TTL.
        fun createCache(provider: CacheProvider): Cache =
            provider.open(
                "Agent logs · session facts",
                8,
                DiskPolicy(ttl = getCacheTtl()),
            )

        /**
         * The cache settings for this come from CorrectionStore; this method only passes the
         * provider on.
         */
        fun createStore(provider: CacheProvider): Cache =
            CorrectionStore.createCache(provider)
    }

    /** Loads all agent cards concurrently and waits for every one of them. */
    suspend fun loadCards(
        range: DashboardRange,
        projectId: String?,
        effortTier: String,
    ): AgentCards =
        coroutineScope {
            // If any fetch throws, coroutineScope cancels the others and rethrows, so a partial
            // AgentCards is never returned.
            val overview = async { overviewFetch(range, projectId, effortTier) }
            val files = async { filesFetch(range, projectId, effortTier) }
            val editFails = async { editFailuresFetch(range, projectId, effortTier) }
            val commands = async { commandsFetch(range, projectId, effortTier) }
            val costT = async { costFetch(range, projectId, effortTier) }
            val corrections = async { correctionsFetch(range, projectId, effortTier) }
            val tools = async { toolsFetch(range, projectId, effortTier) }
            val rhythm = async { rhythmFetch(range, projectId, effortTier) }
            val prompts = async { promptsFetch(range, projectId, effortTier) }
            val survival = async { survivalFetch(range, projectId, effortTier) }
            // Every fetch has already started, so awaiting them in order costs about as long as
            // the slowest fetch, not their sum.
            AgentCards(
                overview = overview.await(),
                files = files.await(),
                editFailures = editFails.await(),
                commands = commands.await(),
                cost = costT.await(),
                corrections = corrections.await(),
                tools = tools.await(),
                rhythm = rhythm.await(),
                prompts = prompts.await(),
                survival = survival.await(),
            )
        }
}
