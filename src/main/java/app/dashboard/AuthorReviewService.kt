/*
 * Serves an author's deep review on the dashboard: reading what is stored, starting or joining a
 * background run, and waiting for that run's outcome. startReview keeps at most one streaming run
 * per repository path and prompt key in inFlight, and hands the runner a body that calls
 * runReview. runReview holds one of two semaphore slots while it either reuses the stored review
 * or runs a ReviewSession and saves the result. awaitReview follows the run's event stream and
 * turns its first review or error event into a response or an exception. loadAuthorReview only
 * reads stored reviews, turns and the active run key.
 */
package app.dashboard

import com.altatix.ai.session.SessionStep
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AuthorReviewResponse
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.insight.StoredReview
import com.altatix.dashboard.turn.StoredTurn
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore

class AuthorReviewService(
    private val settings: DashboardPrompt,
    private val runner: AgentRunner,
    private val turnStore: TurnStore?,
    cacheBuilder: CacheBuilder?,
    private val taskTracker: TaskTracker,
    private val clock: () -> Long,
) {
    /**
     * Null when no cacheBuilder is given; reviewStore wraps whatever value this holds.
     */
    val reviewsStore: Cache? = cacheBuilder?.let { ReviewCache.create(it) }
    private val reviewStore = ReviewCache(reviewsStore)
    /**
     * Maps a reviewKey to the key of the run serving it; a run's onDone removes the entry only
     * while it still names that run.
     */
    private val inFlight = ConcurrentHashMap<String, String>()
    private val slots = Semaphore(MAX_CONCURRENT_REVIEWS)

    /**
     * Reads the stored review, the key of a review run still streaming and the latest interrupted or failed
     * turn for an author, without starting a review.
     */
    suspend fun loadAuthorReview(range: DashboardRange, id: String): AuthorReviewResponse {
        val path = settings.pathProvider()
        val fetched = settings.rangeFetcher(range)
        val author = settings.findAuthor(fetched.data, id)
        val stored = runInterruptible(Dispatchers.IO) { loadStoredReview(path, author, range) }
        // A leftover entry whose stream the runner no longer has counts as no active run.
        val activeKey = inFlight[reviewKey(range, author.author.id)]?.takeIf { runner.hasStream(it) }
        // If loading the turn throws, the turn is dropped, so the review can still be returned.
        val turn = runCatching {
            runInterruptible(Dispatchers.IO) { loadStoredTurn(path, author, range) }
        }.getOrNull()
            // Only reported when no run is active and the turn is not older than the stored review.
            ?.takeIf {
                // For example, a failed turn with startedAt 900 is hidden when the stored review
                // has writtenAt 1000, since the review came later.
                activeKey == null &&
                    (it.state == "interrupted" || it.state == "failed") &&
                    (stored == null || it.startedAt >= stored.writtenAt)
            }
        return buildResponse(fetched, author, stored).copy(
            inFlightKey = activeKey,
            turnState = turn?.state,
            turnId = turn?.id,
        )
    }

    /**
     * Starts (or joins) the review run and waits for its first review or error event.
     */
    suspend fun awaitReview(range: DashboardRange, id: String, focus: String?, force: Boolean): AuthorReviewResponse {
        val key = startReview(range, id, focus, force)
        // Null means the runner has no stream for this key.
        val events = runner.streamEvents(key)
            ?: throw ApiException("DASHBOARD_NO_TURN", "The review ended without an answer.", 502)
        // Each pair's second element is the event; other event types are skipped, and a stream
        // that ends without a review or error throws.
        val terminal = events.map { it.second }.firstOrNull {
            it.type == "review" || it.type == "error"
        } ?: throw ApiException("DASHBOARD_NO_TURN", "The review ended without an answer.", 502)
        terminal.review?.let { return it }
        val error = terminal.error
            ?: throw ApiException("DASHBOARD_NO_ANSWER", "The review ended without an answer.", 502)
        // Codes starting with AI_ become AiOffException, DASHBOARD_BAD_QUESTION maps to 400, and
        // any other code maps to 502.
        throw if (error.code.startsWith("AI_")) {
            AiOffException(error.code, error.message)
        } else {
            ApiException(
                error.code,
                error.message,
                if (error.code == "DASHBOARD_BAD_QUESTION") 400 else 502,
            )
        }
    }

    /**
     * Starts the background review run for an author, or reuses the one still streaming for the same
     * repository, author and range. AI is checked and the focus line validated first. Returns the run's key.
     */
    suspend fun startReview(range: DashboardRange, id: String, focus: String?, force: Boolean): String {
        settings.requireAi("Set up AI in Settings to run a deep review.")
        // Length is measured after trimming and a null focus counts as 0, so 501 characters with a
        // trailing space pass.
        if ((focus?.trim()?.length ?: 0) > 500) {
            throw ApiException("DASHBOARD_BAD_QUESTION", "A focus is a line or two: at most 500 characters.", 400)
        }
        val fetched = settings.rangeFetcher(range)
        val authorId = settings.findAuthor(fetched.data, id).author.id
        val key = reviewKey(range, authorId)
        var startedRun: String? = null
        // compute runs atomically per key, so two callers for the same author and range cannot
        // both start a run.
        val runKey = inFlight.compute(key) { k, existing ->
            if (existing != null && runner.hasStream(existing)) {
                existing
            } else {
                runner.startRun(
                    kind = "review",
                    person = authorId,
                    repo = settings.pathProvider().toString(),
                    range = range.id,
                    onDone = { removeInFlight(k, it) },
                ) { step ->
                    AgentEvent("review", review = runReview(range, id, focus, force, step))
                }.also { startedRun = it }
            }
        }!!
        // Only the caller that created the run launches it, after compute has stored its key, so
        // the run's onDone finds its own entry.
        startedRun?.let { runner.launchPending(it) }
        return runKey
    }

    /**
     * Runs the review itself, at most two at a time. The stored review is reused unless [force] is set or
     * the data fingerprint or the focus changed; a new review is stored under the prompt key.
     */
    private suspend fun runReview(
        range: DashboardRange,
        id: String,
        focus: String?,
        force: Boolean,
        step: suspend (SessionStep) -> Unit,
    ): AuthorReviewResponse {
        // Checked again because the run executes later in the background, where the earlier check
        // may no longer hold.
        val ai = settings.requireAi("Set up AI in Settings to run a deep review.")
        val question = settings.normalizeQuestion(focus)
        val path = settings.pathProvider()
        val fetched = settings.rangeFetcher(range)
        val author = settings.findAuthor(fetched.data, id)
        val promptKey = settings.buildPromptKey(author.author.id, range)
        val session = AiSessionBuilder.build(ai)
        // The third concurrent review waits here; the slot is released in finally whether the
        // review is reused, completes or throws.
        slots.acquire()
        val result = try {
            val fingerprint = computeFingerprint(fetched, author)
            val cached = runInterruptible(Dispatchers.IO) { loadReviewByHash(path, promptKey) }
            // With force false, a matching hash and an identical focus, the stored review is
            // returned with no AI call, no tracked task and no save.
            if (!force && cached != null && cached.hash == fingerprint && cached.prompt == question) {
                cached
            } else {
                val span = taskTracker.begin(
                    Work(
                        id = "dashboard-review",
                        title = "Deep review of ${author.author.name}",
                        subject = path.toString(),
                        link = Link.dashboard(),
                        closeStream = true,
                    ),
                )
                // The tracked task ends in exactly one of complete, cancel or fail, and the
                // exception is rethrown in every failure case.
                val stored = try {
                    val outcome = ReviewSession(session, ai, settings.buildReview(path, fetched, author.author), step)
                        .review(question)
                        ?: throw ApiException(
                            "DASHBOARD_NO_ANSWER",
                            "The review did not stand: too little of it could be proven. Run it again.",
                            502,
                        )
                    val review = StoredReview(
                        hash = fingerprint,
                        headline = outcome.headline,
                        dimensions = outcome.dimensions,
                        limits = outcome.limits,
                        looked = outcome.trace,
                        commitsRead = outcome.commitsRead,
                        model = session.settings().model,
                        writtenAt = clock(),
                        prompt = question,
                        level = outcome.level,
                    )
                    span.complete("${review.dimensions.sumOf { it.findings.size }} findings, ${review.commitsRead} commits read.")
                    review
                } catch (e: CancellationException) {
                    span.cancel() // an abandoned review is not a failed one; no record of an error
                    throw e
                } catch (e: InterruptedException) {
                    span.cancel()
                    throw e
                } catch (e: Throwable) {
                    // Any other error is classified onto the task before it propagates to the run.
                    span.fail(ErrorClassifier.classify(e))
                    throw e
                }
                // Saved after the task is marked complete, so a save failure still propagates but
                // leaves the task completed.
                runInterruptible(Dispatchers.IO) { saveReview(path, promptKey, stored) }
                stored
            }
        } finally {
            slots.release()
        }
        // Status is computed from the same fetched data as the fingerprint, so a freshly written
        // review reads as current.
        return buildResponse(fetched, author, result)
    }

    /**
     * The newline separates the repository path from the prompt key.
     */
    private fun reviewKey(range: DashboardRange, id: String): String =
        "${settings.pathProvider()}\n${settings.buildPromptKey(id, range)}"

    /**
     * Digest of the author's data: newest commit, commit count and the author's commit counts.
     */
    private fun computeFingerprint(fetched: DashboardContext, author: AuthorHistory): String {
        val stats = fetched.rework.getAuthorStats(author.author.id)
        val head = author.commits.firstOrNull()?.sha
        // With no commits, head is null and the string starts "null|0|", which still hashes to a
        // stable value.
        return Digest.hash("$head|${author.commits.size}|${stats.written}|${stats.reworked}|${stats.fixed}|${stats.aiCommits}")
    }

    /**
     * Shapes the response from the stored review, with its status telling whether it still matches the data.
     */
    private fun buildResponse(
        fetched: DashboardContext,
        author: AuthorHistory,
        stored: StoredReview?,
    ): AuthorReviewResponse {
        // Null when nothing is stored, true when the stored hash matches the current data, and
        // false otherwise.
        val status: Boolean? = stored?.let { it.hash == computeFingerprint(fetched, author) }
        val descriptor = settings.describeStatus(status)
        return AuthorReviewResponse(
            meta = fetched.data.coverage,
            gitInsights = author.author,
            reviewStatus = descriptor,
            headline = stored?.headline,
            dimensions = stored?.dimensions ?: emptyList(),
            limits = stored?.limits ?: emptyList(),
            looked = stored?.looked ?: emptyList(),
            commitsRead = stored?.commitsRead ?: 0,
            model = stored?.model,
            writtenAt = stored?.writtenAt,
            prompt = stored?.prompt,
            level = stored?.level,
        )
    }

    /** Reads and writes over [reviewStore] and [turnStore]; callers run them on the IO dispatcher. */
    private fun loadStoredReview(path: Path, author: AuthorHistory, range: DashboardRange): StoredReview? =
        reviewStore.load(path.toString(), settings.buildPromptKey(author.author.id, range))

    /**
     * Returns null when no turnStore was given.
     */
    private fun loadStoredTurn(path: Path, author: AuthorHistory, range: DashboardRange): StoredTurn? =
        turnStore?.latestTurn(
            workspace = path.toString(),
            kind = "review",
            person = author.author.id,
            range = range.id,
        )

    private fun loadReviewByHash(path: Path, key: String): StoredReview? =
        reviewStore.load(path.toString(), key)

    private fun saveReview(path: Path, key: String, review: StoredReview) {
        reviewStore.save(path.toString(), key, review)
    }

    /**
     * Removes the entry only when it still maps to the run named by which.
     */
    private fun removeInFlight(key: String, which: String) {
        inFlight.remove(key, which)
    }

    companion object {
        /** Reviews allowed to run at once. */
        private const val MAX_CONCURRENT_REVIEWS = 2
    }
}
