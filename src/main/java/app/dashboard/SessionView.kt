package app.dashboard

import com.altatix.dashboard.agents.Prompt
import com.altatix.dashboard.agents.SessionFacts
import com.altatix.dashboard.agents.ToolUse

/**
 * A session-row view: its tool rows, a turn set (when the paths filter is active) that narrows
 * prompts, and lazily computed turn labels.
 */
internal class SessionView(
    val facts: SessionFacts,
    val turns: Set<Int>?,
    val tools: List<ToolUse>,
    private val flags: Map<String, Boolean>,
) {
    /**
     * Computed once, on first access, from the flags given at construction.
     */
    val turnLabels: Map<Int, String> by lazy { TurnStatuses.computeTurnStatuses(facts, flags) }

    /**
     * A plain prompt's index is its turn number. Interrupts and corrections below are checked
     * against the turn before them.
     */
    private fun isTurnIncluded(turn: Int): Boolean = turns == null || turn in turns

    /** Plain prompts inside the stats window, narrowed to turns passing the paths filter. */
    fun plainPromptsSince(since: Long): List<Prompt> =
        facts.prompts.filterIndexed { i, p ->
            !p.interrupt && p.at >= since && isTurnIncluded(i)
        }

    /** Interrupt pings inside the stats window, narrowed to turns passing the paths filter. */
    fun interruptedPromptsSince(since: Long): List<Prompt> =
        facts.prompts.filterIndexed { i, p ->
            p.interrupt && p.at >= since && (turns == null || (i - 1) in turns)
        }

    /**
     * Correction pings inside the stats window — same pairing as interrupts, plus a correction two
     * prompts after an included turn when the prompt in between is an interrupt.
     */
    fun correctionPromptsSince(since: Long): List<Prompt> =
        facts.prompts.filterIndexed { i, p ->
            p.correction && p.at >= since &&
                (turns == null || (i - 1) in turns ||
                    ((i - 2) in turns && facts.prompts.getOrNull(i - 1)?.interrupt == true))
        }

    /** Any activity — a plain prompt or a tool use — inside the stats window. */
    fun hasActivitySince(since: Long): Boolean =
        plainPromptsSince(since).isNotEmpty() || tools.any { it.at >= since }

    companion object {
        /**
         * Without a filter every session becomes a view over all its tools. With one, only sessions
         * with a tool use whose area matches the filter remain: their turns are the turns of those
         * tool uses, and their tools are the matching ones plus, in those turns, the ones whose path
         * [PathLabeler.isRelativePath] rejects.
         */
        fun build(
            facts: List<SessionFacts>,
            area: String?,
            labeler: PathLabeler,
            flags: Map<String, Boolean>,
        ): List<SessionView> {
            // Turns stay null here, so every prompt passes isTurnIncluded.
            if (area == null) return facts.map { SessionView(it, null, it.tools, flags) }
            // Tools with a negative turn never add to the allowed set.
            return facts.mapNotNull { f ->
                val allowed = f.tools
                    .filter { it.turn >= 0 && it.matchesTool(labeler, area) }
                    .mapTo(HashSet()) { it.turn }
                // A session with no matching tool drops out of the result entirely.
                if (allowed.isEmpty()) null
                else SessionView(
                    f,
                    allowed,
                    f.tools.filter { it.matchesTool(labeler, area) || (!PathLabeler.isRelativePath(it.path) && it.turn in allowed) },
                    flags,
                )
            }
        }

        /**
         * A path that isRelativePath rejects never matches, whatever the filter.
         */
        private fun ToolUse.matchesTool(labeler: PathLabeler, filter: String): Boolean =
            if (!PathLabeler.isRelativePath(path)) false else labeler.areaOf(path ?: "") == filter
    }
}
