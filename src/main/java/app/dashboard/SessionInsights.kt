package app.dashboard

import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.dashboard.agents.SessionFacts
import com.altatix.dashboard.agents.StampedFacts
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.io.path.nameWithoutExtension

/**
 * The insights cache: one distilled [SessionFacts] digest per session log, read through two tiers.
 * The hot tier is an [AsyncCache] (weight-bounded); the cold tier is the session store's `facts`
 * namespace, kept fresh by each entry's size-and-mtime stamp so a changed log re-parses rather
 * than serving a stale digest.
 */
class SessionInsights(
    private val agents: List<Agent>,
    private val store: Cache?,
    scope: CoroutineScope,
) {
    // Digests expire after 30 minutes; MemoryPolicy.maxBytes caps a full cache at 64 MiB.
    val cache = AsyncCache<String, SessionFacts>(
        scope = scope,
        policy = MemoryPolicy(
            10_000L,
            Duration.ofMinutes(30),
            maxBytes = 64L shl 20,
        ),
        sizeEstimator = ::weight,
    )

    /** Distilled facts for every log; a log that fails to read is reported and skipped. */
    suspend fun load(root: Path, logs: List<LogEntry>): List<SessionFacts> = logs.mapNotNull { log ->
        try {
            cache.getOrLoad(log.cacheKey) {
                readStampedFacts(log) ?: readFacts(root, log)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; the generic catch below would otherwise swallow it and
            // leave the coroutine running.
            throw e
        } catch (e: Exception) {
            System.err.println("Agent insights could not read ${log.file}: ${e.message}")
            // Returning null drops only this log, so one unreadable file never fails the whole
            // load.
            null
        }
    }

    /** One session log, stamped for invalidation: `size|mtime`. */
    class LogEntry(val agent: Agent, val file: Path, val key: String, val stamp: String) {
        /**
         * The stamp is part of the hot key, so a log whose size or mtime changed misses the hot
         * tier; the old entry ages out by expiry or weight.
         */
        val cacheKey get() = "$key|$stamp"
    }

    /** Enumerate every replayable session across the providers, with the stamps that key the cache. */
    fun listLogs(root: Path): List<LogEntry> = agents.flatMap { agent ->
        runCatching { agent.logFiles(root, 0L) }
            .onFailure { System.err.println("Agent insights could not list ${agent.id}'s logs of $root: ${it.message}") }
            .getOrDefault(emptyList())
            .mapNotNull { file ->
                val size = runCatching { Files.size(file) }.getOrNull() ?: return@mapNotNull null
                // A file that vanishes or can't be statted between listing and here is skipped.
                val mtime = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrNull() ?: return@mapNotNull null
                LogEntry(agent, file, "${agent.id}|$file", "$size|$mtime")
            }
    }

    /** Whether the log's digest is missing from BOTH cache tiers — so a rebuild has to parse it. */
    fun isUncached(log: LogEntry): Boolean = cache.get(log.cacheKey) == null && readStampedFacts(log) == null

    private fun readStampedFacts(log: LogEntry): SessionFacts? {
        val bytes = store?.get("facts", log.key) ?: return null
        // An unparseable cold entry is treated as missing rather than an error.
        val stamped = runCatching { Json.mapper.readValue(bytes, StampedFacts::class.java) }.getOrNull() ?: return null
        // A stamp mismatch counts as a miss, so readFacts re-parses and overwrites the stale cold
        // entry.
        return if (stamped.stamp == log.stamp) stamped.facts else null
    }

    /**
     * Replay one session and reduce it to [SessionFacts], streaming the log lines so a large
     * session never materializes the whole file, then store the stamped digest in the cold tier.
     */
    private fun readFacts(root: Path, log: LogEntry): SessionFacts {
        val facts = Files.newBufferedReader(log.file).use { reader ->
            SessionFactsBuilder.buildSession(log.agent.id, log.file.nameWithoutExtension, log.agent.replaySource(root), reader.lineSequence())
        }
        // The cold tier is keyed without the stamp, so this put replaces any older digest for the
        // same log.
        store?.put("facts", log.key, Json.mapper.writeValueAsBytes(StampedFacts(log.stamp, facts)))
        return facts
    }

    companion object {
        /**
         * Rough heap bytes of a [SessionFacts], for the cache's weight bound — sums each string's
         * `~48 + 2*chars` and the small per-event overhead. Approximate by design: it stops one huge
         * set of facts displacing everything.
         */
        internal fun weight(facts: SessionFacts): Long {
            // A 4-character string weighs 48 + 2*4 = 56; null weighs nothing.
            fun s(x: String?) = if (x == null) 0L else 48L + 2L * x.length
            var total = 96L + s(facts.sessionId) + s(facts.branch) + s(facts.model)
            total += facts.prompts.sumOf { 48L + s(it.said) + s(it.text) }
            total += facts.tools.sumOf { 48L + s(it.tool) + s(it.path) + s(it.command) + s(it.error) + 20L * (it.added.size + it.removed.size) }
            total += facts.questions.sumOf { q -> 48L + s(q.question) + s(q.answer) + q.options.sumOf(::s) }
            return total
        }
    }
}
