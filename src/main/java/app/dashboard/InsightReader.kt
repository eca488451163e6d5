/*
 * Produces the dashboard's model-written reading of agent sessions and keeps it in a cache. Both
 * public paths first load the current cards for a range, repo and author, and turn them into
 * hashed inputs. The read path then only looks up the cached reading and labels it against that
 * hash. The refresh path checks that AI is available and normalises the question. Then, under one
 * mutex, it looks in the cache again, runs an InsightWriter only when the hash or question
 * differs, reports the write through a progress span, and stores the result under the same folder
 * and key.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentReadingResponse
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.insight.StoredInsights
import com.altatix.cache.DiskPolicy
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Asks the configured model to read the agents' work through the shape of their sessions.
 * [readAgentInsights] never asks; [refreshInsights] asks at most once, within the insights lock,
 * so two simultaneous refreshes run one write and the second gets that reading.
 *
 * Readings are cached per agent-logs folder, keyed by range, repository and author. The question
 * a reading was asked with is stored and shown along with it.
 */
class InsightReader(
    private val cardSource: AgentLogStore,
    private val ai: AiHandle? = null,
    cache: Cache? = null,
    private val progress: TaskTracker = TaskTracker.defaultTracker(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val insightStore = InsightCache(cache)

    // One mutex for the whole instance, so refreshes for different ranges, filters or folders also
    // wait on each other, not only refreshes of the same key.
    private val lock = Mutex()

    /**
     * The stored reading for this range and filter, for the page to draw. It is marked stale
     * when the cards behind it have changed, and never written from here.
     */
    suspend fun readAgentInsights(range: DashboardRange, repo: String?, author: String?): AgentReadingResponse {
        // Cards are loaded fresh on every read, so the hash that toResponse compares always
        // reflects the current logs, not the cached ones.
        val inputs = buildInput(range, repo, author)
        // runInterruptible on the IO dispatcher keeps the blocking cache read off the caller's
        // thread and lets cancellation interrupt it.
        val stored = runInterruptible(Dispatchers.IO) { readStored(range, repo, author) }
        return toResponse(inputs, stored)
    }

    /**
     * Asks the model for a new reading unless the stored one matches the current cards and
     * question. The question is trimmed, its whitespace collapsed, and kept with the reading.
     */
    suspend fun refreshInsights(range: DashboardRange, repo: String?, author: String?, question: String?): AgentReadingResponse {
        // A missing handle and a handle whose settings say unavailable both end in the same AI_OFF
        // error.
        val handle = ai?.let { if (it.settings().available) it else null }
            ?: throw AiOffException(
                "AI_OFF",
                "Set up AI in Settings to have the cards read.",
            )
        // For example, "  why   tests\n fail " becomes "why tests fail". A blank or
        // whitespace-only question trims to "" and becomes null, the same as asking nothing.
        val normalized = question?.let { whitespace.replace(it.trim(), " ") }?.ifEmpty { null }
        // The 500-character limit is checked after collapsing, so runs of whitespace count as one
        // character each.
        if (normalized != null && normalized.length > 500) {
            throw ApiException(
                "DASHBOARD_BAD_QUESTION",
                "A focus is a line or two: at most 500 characters.",
                400,
            )
        }
        val folder = cardSource.requireFolder().toString()
        val key = cacheKey(range, repo, author)
        // Inputs are built before taking the lock; their hash is what a new reading is stored
        // under.
        val inputs = buildInput(range, repo, author)
        val insights = lock.withLock {
            // Reading again inside the lock lets a refresh that waited reuse the reading the
            // previous holder just wrote, instead of asking the model a second time.
            val stored = runInterruptible(Dispatchers.IO) { readStoredByKey(folder, key) }
            // The prompt must match exactly, null included, so a new focus forces a fresh write
            // even when the cards are unchanged.
            if (stored != null && stored.hash == inputs.hash && stored.prompt == normalized) {
                stored
            } else {
                val source = Work(
                    id = "agent-insights",
                    title = "Reading of the agents' work",
                    subject = folder,
                    link = Link.agentLogs(),
                )
                // Each path below ends this span exactly once: complete on success, cancel on
                // cancellation or interruption, fail on any other error.
                val span = progress.begin(source)
                val fresh = try {
                    val writer = InsightWriter(
                        client = handle,
                        feature = "agent-insights",
                        systemPrompt = systemPrompt,
                        source = "agent sessions",
                    )
                    // A null result from the writer is turned into a 502 error, so nothing is
                    // cached for it.
                    val written = writer.writeInsights(inputs, normalized)
                        ?: throw ApiException(
                            "DASHBOARD_INSIGHTS_UNREADABLE",
                            "The model's answer could not be checked against the cards. Try again.",
                            502,
                        )
                    // The reading records the lightModel when settings give one, otherwise the
                    // main model.
                    StoredInsights(
                        hash = inputs.hash,
                        headline = written.headline,
                        insights = written.insights,
                        model = handle.settings().lightModel ?: handle.settings().model,
                        writtenAt = clock(),
                        prompt = normalized,
                    ).also {
                        // The summary is the count, e.g. "4 insights." for four entries.
                        span.complete("${it.insights.size} insights.")
                    }
                } catch (caught: CancellationException) {
                    // Cancellation is rethrown unchanged so the coroutine still ends as cancelled;
                    // the progress row is withdrawn rather than marked failed.
                    span.cancel()
                    throw caught
                } catch (caught: InterruptedException) {
                    // The write was abandoned: withdraw the row instead of calling it a failure.
                    span.cancel()
                    throw caught
                } catch (caught: Throwable) {
                    // Any other error is classified for the progress row and rethrown; since the
                    // cache write comes after this try, a failed write leaves the old reading in
                    // place.
                    span.fail(ErrorClassifier.classify(caught))
                    throw caught
                }
                // Written while still holding the lock, so a waiting refresh sees this reading
                // when it reads again.
                runInterruptible(Dispatchers.IO) { writeStored(folder, key, fresh) }
                fresh
            }
        }
        // A freshly written reading carries inputs.hash, so this response is always "ready".
        return toResponse(inputs, insights)
    }

    private suspend fun buildInput(range: DashboardRange, repo: String?, author: String?): AgentInsights {
        val cards = cardSource.loadCards(range, repo, author)
        // For example, a range with days = 7 gives "the last 7 days"; a null days gives "all
        // time".
        val period = if (range.days == null) "all time" else "the last ${range.days} days"
        return AgentInsights.build(cards, period, repo, author)
    }

    private fun toResponse(inputs: AgentInsights, stored: StoredInsights?): AgentReadingResponse {
        // Only the hash decides freshness here; a reading asked with a different question is still
        // "ready" if the cards match.
        val state = when {
            // With nothing stored, "none" means a refresh is possible and "off" means AI is
            // missing or unavailable.
            stored == null -> if (ai?.settings()?.available == true) "none" else "off"
            stored.hash == inputs.hash -> "ready"
            else -> "stale"
        }
        return AgentReadingResponse(
            state = state,
            headline = stored?.headline,
            insights = stored?.insights ?: emptyList(),
            model = stored?.model,
            writtenAt = stored?.writtenAt,
            prompt = stored?.prompt,
        )
    }

    // For example, range id "week", repo "api" and author null give "week\napi\n*". A null repo
    // and an empty repo share a key; a null author uses "*", which keeps it apart from an empty
    // author.
    private fun cacheKey(range: DashboardRange, repo: String?, author: String?): String =
        "${range.id}\n${repo ?: ""}\n${author ?: "*"}"

    // Resolves the folder and key the same way the refresh path does, so both paths meet the same
    // cache entry.
    private fun readStored(range: DashboardRange, repo: String?, author: String?): StoredInsights? =
        readStoredByKey(cardSource.requireFolder().toString(), cacheKey(range, repo, author))

    private fun readStoredByKey(folder: String, key: String): StoredInsights? =
        insightStore.get(folder, key)

    private fun writeStored(folder: String, key: String, insights: StoredInsights) {
        insightStore.put(folder, key, insights)
    }

    // Holds the system prompt, the whitespace pattern and the cache opener, all shared by every
    // instance.
    companion object {
        /** System prompt for the agent-insights reading. */
        private val systemPrompt: String = """
            You read facts about how coding agents (Claude Code, Codex) worked in one codebase, taken from their own session logs, and say
            what they mean for the codebase and for how the person works with the agents. You describe work; you never judge the person or
            the agent. Where agents fail, struggle or are corrected is where the codebase or its instructions are unclear.

            You are given facts, one per line, each with an id (M a metric, F a file, E a file whose edits failed, C a command, A a package,
            T a tool, B a branch). Answer with JSON only:
            {"headline":"<one sentence: the shape of the agents' work in this range>",
             "insights":[{"kind":"strength|focus|risk|pattern|suggestion","title":"<up to 8 words>","detail":"<one or two sentences>","cites":["F1","C2"]}]}
            - 3 to 6 insights, the most telling first, each about something different.
            - strength: something that works well (code that holds, commands that run). focus: where the agents' work concentrates.
              risk: code the agents keep rewriting, edits that fail on long files, commands that fail across sessions, corrected areas.
              pattern: how the work happens (tools, rhythm, compactions). suggestion: one concrete step (a line for AGENTS.md saying how
              to run a command, splitting a file edits miss in, a skill for an instruction given again and again).
            - cites: 1 to 4 ids copied exactly from the facts. An insight that cites none is dropped. Never write an id in a title or a detail.
            - Use only numbers that appear in the facts, written as they are. An insight with any other number is dropped.
            - Name files, commands and packages as the facts name them. Plain words. No markup, no links, no lists inside a detail.
        """.trimIndent()

        /**
         * Matches runs of any whitespace, newlines and tabs included, which is what lets a
         * multi-line question collapse to one line.
         */
        private val whitespace = Regex("\\s+")

        /** Opens the cache the readings are kept in, retained on disk for 90 days. */
        fun readingsCache(store: CacheBuilder): Cache =
            store.open(
                name = "Agent logs · readings",
                version = 1,
                diskPolicy = DiskPolicy(
                    ttl = InsightCache.retention,
                ),
            )
    }
}
