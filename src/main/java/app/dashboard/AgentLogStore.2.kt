package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentCommand
import com.altatix.client.response.dashboard.AgentCommandsResponse
import com.altatix.dashboard.DashboardRange
import java.time.ZoneId

class AgentLogStore(
    private val zone: ZoneId,
    private val cache: SessionFactsCache,
    private val logStore: CorrectionStore,
) : AutoCloseable {

    suspend fun loadCommands(
        range: DashboardRange,
        agentId: String? = null,
        limit: Int = 15,
        sessionId: String? = null,
    ): AgentCommandsResponse {
        val (entries, _) = collectToolUses(range, agentId, sessionId)
        val commandEntries = entries.filter { (_, use) -> use.category == "command" && !use.command.isNullOrBlank() }

        // Groups by summary, so distinct command lines with one summary share a row; only groups
        // with a failed run survive, ranked by distinct failing sessions, then failed runs, then
        // shape.
        val groups = commandEntries
            .groupBy { CommandSummarizer.summarizeCommand(it.second.command.orEmpty()) }
            .filterKeys { it.isNotEmpty() } // empty summaries are dropped
            .mapNotNull { (summary, rows) ->
                val failed = rows.filter { it.second.failed }
                // groups without any failed run are not reported
                val latestId = failed.maxByOrNull { it.second.at }?.second ?: return@mapNotNull null
                // Masking happens after grouping, so grouping uses unmasked summaries; shape and
                // error come from the latest failed run.
                AgentCommand(
                    commandSummary = SecretMasker.mask(summary),
                    runCount = rows.size,
                    failedCount = failed.size,
                    failedSessionCount = failed.map { it.first }.distinct().size,
                    shape = latestId.command?.let(SecretMasker::mask),
                    error = latestId.error?.let(SecretMasker::mask),
                    lastFailedAt = latestId.at,
                )
            }
            .sortedWith(
                compareByDescending<AgentCommand> { it.failedSessionCount }
                    .thenByDescending { it.failedCount }
                    .thenBy { it.shape },
            )

        val top = groups.take(limit)
        // Totals count every command entry, even ones dropped above; with 20 groups and limit 15,
        // moreCommandCount is 5, never below 0.
        return AgentCommandsResponse(
            commands = top,
            totalRuns = commandEntries.size,
            totalFailed = commandEntries.count { it.second.failed },
            moreCommandCount = (groups.size - limit).coerceAtLeast(0),
        )
    }

    companion object {
        fun createCache(builder: CacheBuilder): Cache =
            builder.create(name = "Agent logs · session facts", entries = 8, disk = DiskPolicy(ttl = getCacheTtl()))

        fun createStore(builder: CacheBuilder): Cache = CorrectionStore.create(builder)
    }
}
