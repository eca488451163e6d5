package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentCorrectionArea
import com.altatix.client.response.dashboard.AgentCorrectionsResponse
import com.altatix.dashboard.DashboardRange
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex

@Suppress("TooManyFunctions")
class AgentLogStore(
    private val cache: Cache,
    private val logStore: CorrectionStore,
    private val zone: ZoneId,
) : AutoCloseable {
    private val mutex = Mutex()

    /**
     * Correction facts of the sessions in [range].
     */
    suspend fun fetchCorrectionFacts(
        range: DashboardRange,
        sessionId: String?,
        filter: String?,
    ): List<CommitRecord> {
        val (sessions, _, since) = loadFilteredSessions(range, sessionId, filter)
        return collectLines(sessions, since)
    }

    /**
     * Counts, per touched area, the turns since the range start and the labeled ones among them,
     * together with up to three things the teammate said after those turns.
     */
    @Suppress("LongMethod")
    suspend fun fetchCorrections(
        range: DashboardRange,
        sessionId: String? = null,
        limit: Int = 15,
        filter: String? = null,
    ): AgentCorrectionsResponse {
        val (sessions, labeler, since) = loadFilteredSessions(range, sessionId, filter)
        val byPath = HashMap<String, TurnsCorrectionState>()
        val original = HashMap<String, Int>()
        var turns = 0
        var corrected = 0
        sessions.forEach { session ->
            val prompts = session.facts().prompts
            // Turns whose prompt is before since are skipped and count nowhere.
            groupToolsByTurn(session).forEach { (turn, tools) ->
                if (prompts[turn].at < since) return@forEach
                // The last turn has no next prompt, so follow stays null and the area gets no said
                // text.
                val next = prompts.getOrNull(turn + 1)
                val turnLabel = session.turnLabels()[turn]
                // A correction lands after the prompt that asked — and interrupts bury it,
                // so look one row deeper for the teammate's words. Without a flagged
                // correction, a "read" turn takes the first non-blank line of the next prompt.
                val follow =
                    sequenceOf(
                        next,
                        if (next?.interrupt == true) prompts.getOrNull(turn + 2) else null,
                    ).filterNotNull().firstOrNull { it.correction }
                        ?: next?.takeIf { turnLabel == "read" }?.text?.lineSequence()
                            ?.firstOrNull { it.isNotBlank() }?.trim()?.let { prompts.getOrNull(turn + 1)?.copy(said = it) }
                turns++
                if (turnLabel != null) {
                    // Any non-null label counts as corrected, "read" included, and is tallied per
                    // label in original.
                    corrected++
                    original.merge(turnLabel, 1, Int::plus)
                }
                // distinct() counts a turn once per area even when it touched several files there;
                // a tool without a path falls into the area of "".
                tools.map { labeler.areaOf(it.path ?: "") }.distinct().forEach { area ->
                    val bucket = byPath.getOrPut(area) { TurnsCorrectionState() }
                    bucket.turns++
                    if (turnLabel != null) {
                        bucket.corrected++
                        follow?.said?.let { bucket.pairs += follow.at to it }
                    }
                }
            }
        }
        // Only areas with at least one labeled turn are kept, so turns is never zero when the
        // integer percent is taken; 2 labeled of 3 turns gives 66.
        val corrections =
            byPath
                .filterValues { it.corrected > 0 }
                .map { (area, stats) ->
                    AgentCorrectionArea(
                        name = area,
                        label = labeler.labelFor(area),
                        turns = stats.turns,
                        corrected = stats.corrected,
                        rate = stats.corrected * 100 / stats.turns,
                        said = stats.pairs.sortedWith(PairLongFirstComparator()).map { (_, said) -> said }.distinct().take(3),
                    )
                }.sortedWith(CorrectionIdTieBreakComparator(CorrectionShareTieBreakComparator(CorrectionCorrectedComparator())))
        val interrupted = sessions.sumOf { it.interruptedPromptsSince(since).size }
        // This counts correction prompts, which can differ from the corrected turn count.
        val corrections2 = sessions.sumOf { it.correctionPromptsSince(since).size }
        // This is the number of areas dropped by limit, e.g. 20 areas with limit 15 gives 5, and 0
        // when all fit.
        val truncated = (corrections.size - limit).coerceAtLeast(0)
        val areas = corrections.take(limit)
        // total matches what fetchCorrectionFacts returns for the same range and filters.
        val distinct = collectLines(sessions, since).size
        return AgentCorrectionsResponse(
            turns = turns,
            corrected = corrected,
            corrections = corrections2,
            interrupted = interrupted,
            areas = areas,
            truncated = truncated,
            originalTool = original,
            total = distinct,
        )
    }

    companion object {
        fun sessionFactsCache(provider: DiskCacheProvider): DiskCache =
            provider.create(
                "Agent logs \u00b7 session facts",
                8,
                DiskPolicy(
                    freshFor = getCacheTtl(),
                ),
            )

        fun correctionCache(provider: DiskCacheProvider): DiskCache = CorrectionStore.diskCache(provider)
    }
}
