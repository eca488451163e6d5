/*
 * Builds a per-bucket change series and overall totals from a commit history. Commits are grouped
 * by the bucket start of their local date. Each day of range.days() then becomes one PulsePoint,
 * with empty buckets giving zeros. Totals cover every commit, distinct current file paths, and the
 * resolver's author count.
 */
package app.dashboard

import com.altatix.client.response.dashboard.CodebasePulseResponse
import com.altatix.client.response.dashboard.PulsePoint
import com.altatix.git.history.GitCommit
import java.time.LocalDate

/** Change velocity series (commits, distinct authors, lines added, lines removed) over the history's date range. */
internal object CodebasePulseMapper {
    fun build(history: CodebaseHistory): CodebasePulseResponse {
        val commits = history.commits
        val range = DateRange(history)
        val byDay = LinkedHashMap<LocalDate, MutableList<GitCommit>>()

        for (commit in commits) {
            // Keying by bucket start matches the days emitted below; commits whose key is not
            // among those days are missing from the series but still counted in the totals.
            byDay.getOrPut(range.startOf(history.toLocalDate(commit.time))) { mutableListOf() }
                .add(commit)
        }

        val series = range.days().map { day ->
            val bucket = byDay[day].orEmpty()
            PulsePoint(
                epoch = range.toEpochMillis(day),
                commits = bucket.size,
                authors = bucket.countUniqueKeys(history),
                linesAdded = bucket.sumOf { it.added },
                linesRemoved = bucket.sumOf { it.removed },
            )
        }

        val files = HashSet<String>()

        for (commit in commits) {
            for (file in commit.files) {
                // Counted by current path, so a file touched in many commits adds one.
                files.add(file.pathNow)
            }
        }

        return CodebasePulseResponse(
            coverage = history.coverage,
            range = range.label(),
            series = series,
            commits = commits.size,
            authors = history.resolver.count,
            linesAdded = commits.sumOf { it.added },
            linesRemoved = commits.sumOf { it.removed },
            files = files.size,
        )
    }

    /** Distinct resolver keys among a bucket's commits. */
    private fun List<GitCommit>.countUniqueKeys(history: CodebaseHistory): Int {
        val keys = HashSet<Any>()
        // Keys are held as Any, so equals and hashCode of the resolver's keys decide which authors
        // count as the same.
        for (commit in this) keys.add(history.resolver.keyOf(commit))

        return keys.size
    }
}
