/*
 * Buckets agent sessions' prompts, tool calls, failed tool calls and token totals into the days of
 * a DateRange, returned as parallel lists. Prompts and tool uses at or after `since` are gathered
 * first. The earliest of them sets the range start when `since` is not positive. Each event then
 * increments the bucket whose start day matches its local date.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentActivityResponse
import com.altatix.dashboard.agents.ToolUse
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Aggregates prompts, tool calls, failed tool calls and tokens per date bucket. */
internal object AgentActivityMapper {
    fun build(sessions: List<SessionView>, since: Long, until: Long, zone: ZoneId): AgentActivityResponse {
        fun date(epoch: Long): LocalDate = Instant.ofEpochMilli(epoch).atZone(zone).toLocalDate()
        // Per-session prompts, computed once and reused for the counts and the token anchors.
        val promptsBySession = sessions.associateWith { it.plainPromptsSince(since) }
        val toolUses = ArrayList<ToolUse>()

        for (session in sessions) {
            toolUses.addAll(session.tools.filter { it.at >= since })
        }

        // When `since` is zero or negative, the range starts at the earliest gathered event. With
        // no events at all, minDate is null and DateRange receives null.
        val minDate = if (since > 0) {
            date(since)
        } else {
            (promptsBySession.values.flatten().map { it.at } + toolUses.map { it.at }).minOrNull()?.let(::date)
        }

        val range = DateRange(minDate, date(until), zone)
        val days = range.days()
        val index = days.withIndex().associate { (i, day) -> day to i }
        // Resolves an epoch to its bucket by taking range.startOf of its local date; it returns
        // null when that start is not in index, and such events are left out of every counter.
        fun dayIndex(epoch: Long): Int? = index[range.startOf(date(epoch))]

        val prompts = IntArray(index.size)
        val tools = IntArray(index.size)
        val failedTools = IntArray(index.size)
        val tokens = LongArray(index.size)
        promptsBySession.values.flatten().forEach { p -> dayIndex(p.at)?.let { prompts[it] += 1 } }

        toolUses.forEach { t ->
            dayIndex(t.at)?.let {
                tools[it] += 1

                if (t.failed) failedTools[it] += 1
            }
        }

        for ((session, sessionPrompts) in promptsBySession) {
            // Tokens go whole to one bucket per session, e.g. prompts at 500 and 900 put
            // everything in 500's bucket. Without prompts, the earliest tool use at or after
            // `since` is used; with neither, the session is skipped.
            val anchor = sessionPrompts.minOfOrNull { it.at }
                ?: session.tools.filter { it.at >= since }.minOfOrNull { it.at }
                ?: continue
            // The session's full input plus output token facts are added, not only those after
            // `since`.
            dayIndex(anchor)?.let { i -> tokens[i] += session.facts.inputTokens + session.facts.outputTokens }
        }

        return AgentActivityResponse(
            coverage = range.label(),
            dates = range.days().map { range.toEpochMillis(it) },
            prompts = prompts.toList(),
            tools = tools.toList(),
            toolErrors = failedTools.toList(),
            tokens = tokens.toList(),
        )
    }
}
