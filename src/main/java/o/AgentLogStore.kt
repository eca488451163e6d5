package o

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentEditFailuresResponse
import com.altatix.client.response.dashboard.AgentFilesResponse
import com.altatix.dashboard.DashboardRange
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class AgentLogStore(
    private val zone: ZoneId,
    private val cache: MetricsObserver,
    private val logStore: CorrectionStore,
) : AutoCloseable {

    suspend fun listFiles(
        range: DashboardRange,
        sessionId: String? = null,
        limit: Int = 15,
        filter: String? = null,
    ): AgentFilesResponse {
        val (calls, window) = collectToolUses(range, sessionId, filter)
        val codeMap = loadCodeMap()
        val byPath = calls
            .filter { (_, call) -> call.category in fileCategories && PathFilter.isRelativePath(call.path) }
            .groupBy { (_, call) -> call.path.orEmpty() }
        // Blocking work runs on the IO dispatcher, and cancelling the coroutine interrupts it.
        // Ties in touches and edits fall back to ascending path, so the order is deterministic.
        val ordered = runInterruptible(Dispatchers.IO) {
            buildAgentFiles(byPath, window, codeMap)
        }.sortedWith(compareByDescending<AgentFile> { it.touches }.thenByDescending { it.edits }.thenBy { it.path })
        // The second value counts files cut off by the limit. For example, 20 files with a limit
        // of 15 gives 5, while 10 files gives 0 rather than a negative count.
        return AgentFilesResponse(ordered.take(limit), (ordered.size - limit).coerceAtLeast(0))
    }

    suspend fun listEditFailures(
        range: DashboardRange,
        sessionId: String? = null,
        limit: Int = 15,
        filter: String? = null,
    ): AgentEditFailuresResponse {
        val (calls, window) = collectToolUses(range, sessionId, filter)
        val edits = calls
            .filter { (_, call) -> call.category == "edit" && PathFilter.isRelativePath(call.path) }
            .map { (_, call) -> call }
        val failures = runInterruptible(Dispatchers.IO) {
            buildEditFailures(edits, this, window)
        }.sortedWith(compareByDescending<EditFailure> { it.failures }.thenByDescending { it.attempts }.thenBy { it.path })
        // The attempt and failure totals cover every matching edit, not only the returned page.
        return AgentEditFailuresResponse(
            failures.take(limit),
            edits.size,
            edits.count { it.failed },
            (failures.size - limit).coerceAtLeast(0),
        )
    }

    companion object {
        private val fileCategories: Set<String>

        fun createCache(builder: CacheBuilder): Cache =
            builder.build("Agent logs · session facts", 8, DiskPolicy(ttl = getCacheTtl()))

        fun createStore(builder: CacheBuilder): Cache = CorrectionStore.create(builder)
    }
}
