package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.agents.SessionFacts
import com.altatix.dashboard.agents.ToolUse
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt of the AgentLogStore class. It holds the session loading,
// filtering and tool-use collection steps, plus the companion cache factories.
// Members used here and declared in other parts of the class:
//   fun summarizeSessions(path: Path): Pair<List<SessionFacts>, Int>
//   fun loadStoredByKey(key: String): Map<String, Boolean>
//   suspend fun loadCodeMap(): CodeMap?
class AgentLogStore(
    private val folderProvider: () -> Path?,
    private val fileScanner: TaskTracker,
    private val clock: () -> Long,
    private val zone: ZoneId,
    private val cache: MetricsObserver,
    private val logStore: CorrectionStore,
    private val sessionFacts: SessionInsights,
    private val mutex: Mutex,
) : AutoCloseable {
    // Reads the session facts under the lock. A read of 20 or more sessions is
    // reported as a work item that is completed, cancelled or failed with the read.
    private suspend fun loadSessions(range: DashboardRange): Pair<List<SessionFacts>, Long> {
        val path = requireFolder()
        // With no start for the range, since is 0, so later `at >= since` checks keep every tool
        // use.
        val since = range.since(clock(), zone) ?: 0L
        // Summarizing and loading run under one lock, so two dashboard loads never read the folder
        // at once.
        mutex.withLock {
            val (fresh, count) = runInterruptible(Dispatchers.IO) { summarizeSessions(path) }
            // Fewer than 20 sessions are read without starting a work item; 20 or more start one.
            val sessions = if (count < 20) sessionFacts.loadFacts(path, fresh)
            else {
                val task = fileScanner.begin(Work("agent-logs", "Agent logs", path.toString(), Link.default()))
                try {
                    // The item is completed only after loadFacts returns.
                    sessionFacts.loadFacts(path, fresh).also { task.complete("$count sessions read.") }
                } catch (e: CancellationException) {
                    task.cancel()
                    throw e
                } catch (e: InterruptedException) {
                    task.cancel()
                    throw e
                } catch (e: Throwable) {
                    task.fail(Failures.describe(e))
                    throw e
                }
            }
            return sessions to since
        }
    }

    // Keeps the sessions of the given agent, or all of them when no agent is given.
    private suspend fun loadFilteredSessions(
        range: DashboardRange,
        agent: String?,
        label: String?,
    ): Triple<List<SessionRecord>, PathLabeler, Long> {
        val (sessions, since) = loadSessions(range)
        // A null agent keeps every session.
        val filtered = sessions.filter { agent == null || it.agent == agent }
        val (built, labeler) = buildSessionRecords(filtered, label)
        return Triple(built, labeler, since)
    }

    private suspend fun buildSessionRecords(
        sessions: List<SessionFacts>,
        label: String?,
    ): Pair<List<SessionRecord>, PathLabeler> {
        // With no code map, the labeler gets a null root.
        val root = loadCodeMap()?.let { CodeMapLookup.obtain(it) }
        val labeler = PathLabeler(root)
        val folder = requireFolder().toString()
        // Stored flags are keyed by the folder's path string.
        val stored = runInterruptible(Dispatchers.IO) { loadStoredByKey(folder) }
        return SessionRecord.build(sessions, label, labeler, stored) to labeler
    }

    private suspend fun collectToolUses(
        range: DashboardRange,
        agent: String?,
        label: String?,
    ): Pair<List<Pair<String, ToolUse>>, Path> {
        val (sessions, _, since) = loadFilteredSessions(range, agent, label)
        val collected = ArrayList<Pair<String, ToolUse>>()
        for (session in sessions) {
            // Filtering is per tool use, not per session; a use at exactly since is kept.
            val inRange = session.tools().filter { it.at >= since }
            collected += inRange.map { session.facts().sessionId to it }
        }
        return collected to requireFolder()
    }

    companion object {
        fun createCache(builder: CacheBuilder): Cache =
            builder.open("Agent logs · session facts", maxShards = 8, DiskPolicy(ttlMs = getCacheTtl()))

        fun createStore(builder: CacheBuilder): Cache = CorrectionStore.Factory.create(builder)
    }

    fun requireFolder(): Path {
        val path = folderProvider()
        // With no open folder, every load fails with HTTP 404.
        if (path == null) throw HttpStatusException(404, "No folder open")
        return path
    }

    override fun close() {
        cache.close()
    }
}
