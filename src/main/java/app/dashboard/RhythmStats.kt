package app.dashboard

import com.altatix.client.response.dashboard.AgentRhythmResponse
import java.time.Instant
import java.time.ZoneId

/**
 * When you work, in numbers: a day-by-hour heat map of plain prompts, the median and maximum session
 * duration and tool uses per turn, and the compaction tally. Only sessions with at least one plain
 * prompt in the window count.
 */
internal object RhythmStats {
    fun rhythm(sessions: List<SessionView>, since: Long, zone: ZoneId): AgentRhythmResponse {
        val active = sessions.filter { it.plainPromptsSince(since).isNotEmpty() }
        val prompts = active.flatMap { it.plainPromptsSince(since) }
        val grid = Array(7) { IntArray(24) }
        // Rows run Monday (dayOfWeek 1) to Sunday (7), and columns are hours 0–23 in the given
        // zone.
        for (p in prompts) Instant.ofEpochMilli(p.at).atZone(zone).let { grid[it.dayOfWeek.value - 1][it.hour]++ }
        val dayCounts = grid.map { it.sum() }
        val hourCounts = (0 until 24).map { h -> grid.sumOf { it[h] } }
        // Negative spans count as zero, and minutes truncate, so 119 seconds counts as 1.
        val durations = active
            .map { ((it.facts.endedAt - it.facts.startedAt).coerceAtLeast(0L) / 60_000).toInt() }
            .sorted()
        // tool uses per turn, across all active sessions
        val perTurnMax = active
            .flatMap { s ->
                s.tools
                    .filter { it.turn >= 0 && it.at >= since }
                    .groupingBy { it.turn }
                    .eachCount()
                    .values
            }
            .sorted()
        // Medians take the upper middle element, so four values give index 2. Ties for busiest go
        // to the lowest index. Weekend is rows 5 and 6 with truncation, so 3 of 7 prompts gives
        // 42.
        return AgentRhythmResponse(
            sessions = active.size,
            prompts = prompts.size,
            hours = grid.map { it.toList() },
            busiestDay = if (prompts.isNotEmpty()) dayCounts.indices.maxByOrNull { dayCounts[it] } else null,
            busiestHour = if (prompts.isNotEmpty()) hourCounts.indices.maxByOrNull { hourCounts[it] } else null,
            weekendPercent = if (prompts.isEmpty()) 0 else (dayCounts[5] + dayCounts[6]) * 100 / prompts.size,
            durationMedianMinutes = durations.getOrNull(durations.size / 2) ?: 0,
            durationMaxMinutes = durations.lastOrNull() ?: 0,
            toolsPerTurnMedian = perTurnMax.getOrNull(perTurnMax.size / 2) ?: 0,
            toolsPerTurnMax = perTurnMax.lastOrNull() ?: 0,
            compactions = active.sumOf { it.facts.compactions },
            compactedSessions = active.count { it.facts.compactions > 0 },
        )
    }
}
