/*
 * Turns an AgentCards summary into a plain-text report and records the evidence behind each figure
 * in the report. build writes a header line, then the totals, then up to seven sections of
 * pipe-separated rows. Each row gets an id made of a letter prefix and a running count, and the
 * InsightEvidence for that id goes into a map at the moment the row is written. The finished text
 * is hashed and scanned for numbers when the instance is built.
 */
package app.dashboard

import com.altatix.client.response.dashboard.InsightEvidence
import com.altatix.dashboard.agents.AgentCards

/**
 * A text about the coding agents' cards, built from the agents' own logs. Every figure
 * in it is listed under an id, and [facts] holds the evidence for each id.
 */
class AgentInsights private constructor(override val text: String, override val facts: Map<String, InsightEvidence>) :
    TextInsight {

    /**
     * Computed once from the finished text. Since the text is fixed at construction, the value
     * never changes for an instance.
     */
    val hash: String = Digest.hash(text)

    /**
     * Numbers are drawn from the text itself rather than from [facts].
     */
    override val numbers: Set<String> = TextInsight.numbersIn(text)

    /**
     * These are exactly the seven id prefixes build writes: M for totals, then F, E, C, A, T and B
     * for the sections.
     */
    override val idLetters: String = "MFECATB"

    companion object {
        /**
         * range is only echoed in the header. A null agents falls back to the overview's agent
         * list, or to "none" if that list is empty. A null pkg shows "all".
         */
        fun build(cards: AgentCards, range: String, agents: String?, pkg: String?): AgentInsights {
            // Evidence for each id that appears in the text.
            val facts = LinkedHashMap<String, InsightEvidence>()
            val overview = cards.overview

            val data = buildString {
                append("Coding agents' sessions in this folder, from their own logs. Range: $range. Agents: ${agents ?: overview.agents.joinToString(", ").ifEmpty { "none" }}. Package: ${pkg ?: "all"}.").append('\n')

                // The totals are listed first, each under an id M1, M2, ...
                appendLine().appendLine("Totals (id | what | value)")
                // This counter is shared by every total call, so ids follow the order of the calls
                // below: Sessions is M1 and Compactions is M11.
                var metric = 0

                fun total(label: String, value: String) {
                    metric++
                    val id = "M$metric"
                    facts[id] = InsightEvidence("metric", label, null, value)
                    appendLine("$id | $label | $value")
                }

                // A whole of zero yields 0 instead of dividing by zero. Integer division
                // truncates, so 1 failed of 3 calls gives 33, and the shares in one row need not
                // add up to 100.
                fun percent(part: Int, whole: Int): Int = if (whole == 0) 0 else part * 100 / whole

                total("Sessions", "${overview.sessions}, ${overview.prompts} prompts over ${overview.days} days")
                total("Tool calls", "${overview.calls}, ${overview.failed} failed (${percent(overview.failed, overview.calls)}%), ${overview.denied} declined")
                total("Interruptions", "${overview.interrupted} times the person stopped the agent")
                total("Tokens", "${overview.inputTokens} in, ${overview.outputTokens} out")
                total("Edits", "${cards.edits.failed} of ${cards.edits.edits} failed")
                total("Commands", "${cards.commands.failed} of ${cards.commands.runs} failed")
                total("Corrections", "${cards.corrections.corrected} of ${cards.corrections.turns} turns that touched files were corrected or stopped")
                total("Repeated instructions", "${cards.prompts.clusters.size} instructions given 3 times or more in 2 sessions or more")
                cards.rhythm.let { rhythm ->
                    total("Sessions' length", "typically ${rhythm.durationMedianMinutes} minutes, the longest ${rhythm.durationMaxMinutes}")
                    total("Calls per turn", "typically ${rhythm.toolsPerTurnMedian}, at most ${rhythm.toolsPerTurnMax}")
                    total("Compactions", "${rhythm.compactions} in ${rhythm.compactedSessions} sessions")
                }
                // The row is skipped when no lines were followed, so M12 exists only when
                // survival.lines is positive. Kept and uncommitted lines both count as still
                // there.
                cards.survival.overall.let { survival ->
                    if (survival.lines > 0) {
                        total(
                            "Agent lines",
                            "${survival.lines} followed: ${percent(survival.kept + survival.uncommitted, survival.lines)}% still there, ${percent(survival.rewrittenSoon, survival.lines)}% rewritten within 14 days, ${percent(survival.rewritten, survival.lines)}% rewritten later, ${percent(survival.dropped, survival.lines)}% dropped before a commit",
                        )
                    }
                }

                // Only the first 8 items get rows, with ids restarting at prefix1 for each
                // section. more counts items that were not passed in. With 10 items and more of 5,
                // the total is 15 and the note says "7 more are not listed." Empty items end the
                // section before its header, so no ids are made and any more count goes
                // unreported.
                fun <T> section(header: String, prefix: String, items: List<T>, more: Int, row: (T) -> Pair<InsightEvidence, String>) {
                    val lines = items.take(8).map(row)
                    val total = items.size + more
                    if (lines.isEmpty()) return
                    appendLine()
                    appendLine(header)
                    lines.forEachIndexed { index, (evidence, text) ->
                        val id = "$prefix${index + 1}"
                        facts[id] = evidence
                        appendLine("$id | $text")
                    }
                    if (total > lines.size) appendLine("${total - lines.size} more are not listed.")
                }

                // The evidence label is only the file name after the last slash, while the full
                // path goes into the evidence. A null fanIn prints "unknown".
                section("Files the agents worked on most (id | file | edits | whole writes | reads | sessions | files that depend on it)", "F", cards.files.files, cards.files.more) { file ->
                    InsightEvidence("file", file.path.substringAfterLast('/'), file.path, "${file.edits} edits, ${file.reads} reads") to
                        "${file.path} | ${file.edits} | ${file.writes} | ${file.reads} | ${file.sessions} | ${file.fanIn ?: "unknown"}"
                }
                // A null lines count prints "gone", and failure kinds are joined as "kind count"
                // pairs.
                section("Files whose edits failed (id | file | failed of tried | why | lines now)", "E", cards.edits.failures, cards.edits.more) { failure ->
                    InsightEvidence("file", failure.path.substringAfterLast('/'), failure.path, "${failure.failed} of ${failure.edits} edits failed") to
                        "${failure.path} | ${failure.failed} of ${failure.edits} | ${failure.kinds.entries.joinToString(", ") { "${it.key} ${it.value}" }} | ${failure.lines ?: "gone"}"
                }
                section("Commands that failed (id | command | failed of runs | sessions it failed in | what went wrong)", "C", cards.commands.commands, cards.commands.more) { command ->
                    InsightEvidence("metric", command.shape, null, "${command.failed} of ${command.runs} runs failed") to
                        "${command.shape} | ${command.failed} of ${command.runs} | ${command.failedSessions} | ${command.lastError ?: "no output"}"
                }

                // Packages come from both the survival card and the correction card;
                // each id is listed once, with the figures of both cards.
                val areaById = cards.corrections.areas.associateBy { it.id }
                // distinct keeps first occurrences, so packages from the survival card come first,
                // followed by those found only in the correction card. more is 0 here because this
                // list is already complete.
                val packageIds = (cards.survival.byArea.map { it.id } + cards.corrections.areas.map { it.id }).distinct()
                section("Packages (id | package | agent lines followed | still there | rewritten within 14 days | turns corrected of turns there)", "A", packageIds, 0) { id ->
                    val survived = cards.survival.byArea.firstOrNull { it.id == id }
                    val corrected = areaById[id]
                    val label = survived?.label ?: corrected?.label ?: id
                    // An empty id is stored as a null path. The evidence prefers the survival line
                    // count and uses the correction ratio only when survival figures are missing.
                    InsightEvidence("area", label, id.ifEmpty { null }, survived?.let { "${it.lines} agent lines" } ?: corrected?.let { "${it.corrected} of ${it.turns} turns corrected" }) to
                        "$label | ${survived?.lines ?: 0} | ${survived?.let { percent(it.kept + it.uncommitted, it.lines) } ?: 0}% | ${survived?.let { percent(it.rewrittenSoon, it.lines) } ?: 0}% | ${corrected?.let { "${it.corrected} of ${it.turns}" } ?: "none"}"
                }
                section("Tools (id | tool | calls | failed (share))", "T", cards.tools.tools, cards.tools.more) { tool ->
                    InsightEvidence("metric", tool.tool, null, "${tool.calls} calls") to
                        "${tool.tool} | ${tool.calls} | ${tool.failed} (${percent(tool.failed, tool.calls)}%)"
                }
                // A null branch appears as "(no branch)" in both the evidence label and the row.
                section("Branches (id | branch | sessions | prompts | tokens in | tokens out)", "B", cards.cost.branches, cards.cost.more) { cost ->
                    InsightEvidence("metric", cost.branch ?: "(no branch)", null, "${cost.sessions} sessions") to
                        "${cost.branch ?: "(no branch)"} | ${cost.sessions} | ${cost.prompts} | ${cost.inputTokens} | ${cost.outputTokens}"
                }
            }.trimEnd()

            // facts is a LinkedHashMap, so its ids stay in the order their rows were written. The
            // trimEnd above drops the trailing newline left by the last appendLine.
            return AgentInsights(data, facts)
        }
    }
}
