package app.dashboard

import com.altatix.dashboard.agents.SessionFacts
import com.altatix.dashboard.agents.ToolUse

/**
 * Per-turn statuses for a session.
 *
 * [computeTurnStatuses] maps turn indices to one of five values for a session:
 * - `"stopped"` — the next turn's prompt is an interrupt.
 * - `"words"` — the next turn's prompt is a correction.
 * - `"declined"` — a tool use in this turn has status `"denied"`.
 * - `"undone"` — the next turn removed content this turn added to the same path.
 * - `"read"` — [readMap] marks this turn as read.
 *
 * Precedence (first match wins):
 * 1. `"stopped"` beats everything.
 * 2. `"words"` beats `"declined"` / `"undone"` / `"read"`.
 * 3. `"declined"` beats `"undone"` / `"read"`.
 * 4. `"undone"` beats `"read"`.
 *
 * The caller supplies [readMap] keyed by `"<sessionId>#<turnIndex>"`
 * (built via [readKey]).
 */
object TurnStatuses {

    private val statuses: List<String> = listOf("stopped", "words", "declined", "undone", "read")

    /**
     * Derives statuses for every non-negative turn whose tools appear in [sessionFacts].
     *
     * @param sessionFacts the [SessionFacts] for one session.
     * @param readMap keys are `"<sessionId>#<turnIndex>"` (see [readKey]) that
     *   are true when that turn has been read. Absent entries are treated as false.
     */
    fun computeTurnStatuses(
        sessionFacts: SessionFacts,
        readMap: Map<String, Boolean>
    ): Map<Int, String> {
        // Group tools by turn, skipping negative turns.
        val toolsByTurn: Map<Int, List<ToolUse>> = sessionFacts.tools
            .filter { it.turn >= 0 }
            .groupBy { it.turn }

        val result = HashMap<Int, String>()

        for ((turn, turnTools) in toolsByTurn) {
            // The prompt that follows this turn is prompts[turn + 1].
            val nextPrompt = sessionFacts.prompts.getOrNull(turn + 1)

            // Evaluate in precedence order; first match wins.
            val status: String? = when {
                // Branch order is the precedence rule; moving a branch changes the status a turn
                // gets when several apply. Because the next prompt is checked first, an interrupt
                // on it outranks a denial in this turn.
                nextPrompt?.interrupt == true -> "stopped"
                nextPrompt?.correction == true -> "words"
                turnTools.any { it.status == "denied" } -> "declined"
                // Only turn + 1 is compared, so removals in later turns never count, and a next
                // turn with no recorded tools gives false.
                isUndone(turnTools, toolsByTurn[turn + 1] ?: emptyList()) -> "undone"
                // Lookup needs the exact key, e.g. session "s1", turn 3 reads "s1#3". An absent or
                // false entry falls through to null.
                readMap[readKey(sessionFacts.sessionId, turn)] == true -> "read"
                else -> null
            }

            // A turn with no matching status gets no entry, and turns without tool uses are never
            // visited, so a read turn with no tools has no entry either.
            if (status != null) {
                result[turn] = status
            }
        }

        return result
    }

    /** Builds the canonical key format used in [readMap]. */
    fun readKey(sessionId: String, turn: Int): String = "$sessionId#$turn"

    /**
     * Returns true when any tool in [nextTurnTools] removes an entry that
     * any tool in [turnTools] added to the same path.
     */
    private fun isUndone(turnTools: List<ToolUse>, nextTurnTools: List<ToolUse>): Boolean {
        if (nextTurnTools.isEmpty()) return false

        // Map path -> set of entries added in this turn.
        val addedByPath: Map<String, HashSet<Int>> = turnTools
            .filter { it.added.isNotEmpty() && it.path != null }
            .groupBy { it.path!! }
            .mapValues { (_, uses) ->
                uses.map { it.added }.flatten().toHashSet()
            }

        // Check whether any next-turn tool removes an entry added this turn.
        return nextTurnTools.any { next ->
            next.removed.isNotEmpty() &&
                addedByPath[next.path]?.let { added ->
                    next.removed.any { it in added }
                } == true
        }
    }
}
