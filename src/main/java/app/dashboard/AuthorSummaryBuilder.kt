/*
 * Builds one author's dashboard summary by grouping repository and author commits into DateRange
 * bucket starts, then adds repository totals, the number of distinct paths the author added, and
 * the author's longest run of consecutive commit days.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AuthorPoint
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import java.time.LocalDate

object AuthorSummaryBuilder {

    fun buildSummary(author: AuthorHistory): AuthorSummaryResponse {
        val repo = author.repository
        val range = DateRange(repo)

        // Counts every repository commit per bucket start. A bucket with none gets 0 below.
        val countByDay = repo.commits
            .groupingBy { range.startOf(repo.toLocalDate(it.time)) }
            .eachCount()

        val byDay = author.commits
            .groupBy { range.startOf(repo.toLocalDate(it.time)) }
        // Walking range.buckets rather than byDay yields a point for each bucket, with zeros where
        // the author has no commits.
        val points = range.buckets.map { day ->
            val commits = byDay[day].orEmpty()
            AuthorPoint(
                range.toEpochMillis(day),
                commits.size,
                commits.sumOf { it.added },
                commits.sumOf { it.removed },
                countByDay[day] ?: 0,
            )
        }

        return AuthorSummaryResponse(
            repo.coverage,
            author.author,
            range.label(),
            points,
            repo.commits.size,
            repo.commits.sumOf { it.added },
            repo.commits.sumOf { it.removed },
            author.commits
                .flatMap { it.files }
                .filter { it.status == "added" }
                .map { it.pathNow }
                .toSet().size,
            longestStreak(author.commits.mapTo(HashSet()) { repo.toLocalDate(it.time) }),
        )
    }

    // Length of the longest run of consecutive days contained in the set.
    fun longestStreak(days: Set<LocalDate>): Int {
        var longest = 0
        for (day in days) {
            // Only days without a predecessor start a count, so each run is walked once. For
            // example, {1,2,3,5} gives runs of 3 and 1, so the result is 3, and an empty set gives
            // 0.
            if (day.minusDays(1) in days) continue
            var length = 1L
            var cursor = day.plusDays(1)
            while (cursor in days) {
                length++
                cursor = cursor.plusDays(1)
            }
            longest = maxOf(longest, length.toInt())
        }
        return longest
    }
}
