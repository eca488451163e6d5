package app.dashboard

import com.altatix.client.response.dashboard.Person
import com.altatix.dashboard.DashboardRange
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Helpers behind the dashboard panel: the AI gate, focus normalisation, the prompt key, the cached "ready / stale / none / off" status, and the per-request review assembly.
 */
class DashboardPrompt internal constructor(
    private val client: TreeClient,
    private val aiHandle: AiHandle?,
    val pathProvider: () -> Path,
    val rangeFetcher: suspend (DashboardRange) -> DashboardContext,
    val findAuthor: (DashboardBuilder, String) -> AuthorHistory,
    private val fileReader: suspend (String?, String) -> String?,
    private val scopeId: () -> String,
) {
    /** Whether an AI handle is present and its settings report AI as available. */
    internal fun isAiAvailable(): Boolean = aiHandle?.settings()?.available == true

    /** Returns the AI handle when AI is available; otherwise throws an `AI_OFF` error carrying [reason]. */
    internal fun requireAi(reason: String): AiHandle {
        val handle = aiHandle
        // Settings are read on every call, so a change in availability applies to the next
        // request.
        if (handle == null || !handle.settings().available) throw AiOffException("AI_OFF", reason)
        return handle
    }

    /** Trims a focus string and collapses whitespace runs to single spaces; blank becomes `null`. A result longer than 500 characters is rejected as `DASHBOARD_BAD_QUESTION`. */
    internal fun normalizeQuestion(question: String?): String? {
        // The 500 limit applies after collapsing, so padding and repeated spaces do not count; "
        // why   so\tslow " becomes "why so slow".
        val normalized = question?.trim()?.replace(WHITESPACE, " ")?.ifEmpty { null }
        if (normalized != null && normalized.length > 500) {
            throw ApiException("DASHBOARD_BAD_QUESTION", "A focus is a line or two: at most 500 characters.", 400)
        }
        return normalized
    }

    /** Joins the prefix, the range id and, when non-empty, the provided id line with newlines. */
    internal fun buildPromptKey(prefix: String, range: DashboardRange): String {
        val id = range.id
        val scope = scopeId()
        // For prefix "p" and range id "r", an empty id line gives "p\nr" and "a" gives "p\nr\na".
        // The id line is fetched again on every call.
        return "$prefix\n$id" + (if (scope.isEmpty()) "" else "\n$scope")
    }

    /** Maps a cached entry's freshness to `ready` or `stale`; with no entry, `none` when AI is available and `off` otherwise. */
    internal fun describeStatus(ready: Boolean?): String = when (ready) {
        true -> "ready"
        false -> "stale"
        // An existing entry reports ready or stale even when AI is off; off appears only when
        // nothing is cached.
        null -> if (isAiAvailable()) "none" else "off"
    }

    /** Builds the `AuthorReview` for one request from the dashboard context. Tree listings come from the client at call time; a file that fails to read yields `null`. */
    internal fun buildReview(path: Path, context: DashboardContext, person: Person): AuthorReview = AuthorReview(
        history = context.data,
        codeMap = context.codeMap,
        author = person,
        rework = context.rework,
        removals = context.removals,
        scores = context.scores,
        fileReader = fileReader,
        pathLister = { client.fetchTree().files },
        textReader = { fileName ->
            try {
                // Malformed UTF-8 bytes decode to replacement characters rather than throwing, so
                // only a failed read gives null.
                String(client.readFile(fileName), Charsets.UTF_8)
            } catch (e: Throwable) {
                // Rethrow if this coroutine itself was cancelled; any other failure reads as missing.
                if (e is CancellationException) coroutineContext.ensureActive()
                null
            }
        },
        listingTruncated = { client.fetchTree().truncated },
    )

    companion object {
        /** Whitespace runs the focus normalization collapses to a single space. */
        private val WHITESPACE = Regex("\\s+")
    }
}
