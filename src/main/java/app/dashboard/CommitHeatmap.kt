/*
 * Counts each commit in a weekday-by-hour grid, using the author's own UTC offset, then derives
 * the busiest slots, weekend share and number of distinct offsets from that grid. Instances can
 * only come from fromCommits.
 */
package app.dashboard

import com.altatix.git.history.GitCommit
import java.time.Instant
import java.time.ZoneOffset

/** Weekday (Mon..Sun) x hour-of-day commit grid, plus summary stats. */
class CommitHeatmap private constructor(
    val heatmap: List<List<Int>>,
    val busiestDay: Int?,
    val busiestHour: Int?,
    val weekendPercent: Int,
    val timezoneCount: Int,
) {
    companion object {
        fun fromCommits(commits: List<GitCommit>): CommitHeatmap {
            val grid = Array(7) { IntArray(24) }
            val zones = HashSet<Int>()
            commits.forEach {
                val date = Instant.ofEpochMilli(it.authored).atOffset(it.offsetMinutes.toZoneOffset())
                // Row 0 is Monday because dayOfWeek.value runs 1..7, so a Wednesday 14:30 commit
                // lands in grid[2][14].
                grid[date.dayOfWeek.value - 1][date.hour]++
                zones += it.offsetMinutes
            }
            val total = commits.size
            val dayTotals = grid.map { it.sum() }
            val hourTotals = (0..23).map { h -> grid.sumOf { it[h] } }
            // Rows 5 and 6 are Saturday and Sunday; in the busiest picks below, ties go to the
            // lowest index.
            val weekend = dayTotals[5] + dayTotals[6]
            return CommitHeatmap(
                heatmap = grid.map { it.toList() },
                busiestDay = if (total > 0) dayTotals.indices.maxByOrNull { dayTotals[it] } else null,
                busiestHour = if (total > 0) hourTotals.indices.maxByOrNull { hourTotals[it] } else null,
                weekendPercent = OwnershipCalculator.percent(weekend, total),
                timezoneCount = zones.size,
            )
        }

        /**
         * Offsets past ±18 hours make ofTotalSeconds throw and fall back to UTC, while zones still
         * counts the raw value.
         */
        private fun Int.toZoneOffset(): ZoneOffset =
            runCatching { ZoneOffset.ofTotalSeconds(this * 60) }.getOrDefault(ZoneOffset.UTC)
    }
}
