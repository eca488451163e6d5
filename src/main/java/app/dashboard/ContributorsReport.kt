package app.dashboard

import com.altatix.client.response.dashboard.CodebaseContributorsResponse
import com.altatix.client.response.dashboard.Contributor

/** Builds per-day commit series for the top contributors. */
object ContributorsReport {
    fun build(builder: DashboardBuilder, limit: Int): CodebaseContributorsResponse {
        val range = DateRange(builder)
        // Every commit's day bucket must be one of range.days, or getValue throws.
        val dayIndex = range.days.withIndex().associate { it.value to it.index }
        // Maps a commit timestamp to the index of its day bucket.
        fun indexOf(epochMillis: Long): Int = dayIndex.getValue(range.startOf(builder.toLocalDate(epochMillis)))

        val totals = IntArray(range.days.size)
        builder.commits.forEach { totals[indexOf(it.time)]++ }

        // take throws on a negative count, so the limit is clamped to 0, which hides everyone.
        val shown = builder.persons.take(limit.coerceAtLeast(0))
        val series = shown.map { person ->
            val commits = IntArray(range.days.size)
            val added = IntArray(range.days.size)
            val removed = IntArray(range.days.size)
            (builder.commitsByKey[person.id] ?: emptyList()).forEach { commit ->
                val i = indexOf(commit.time)
                // Line counts are summed into the same day bucket as the commit count.
                commits[i]++
                added[i] += commit.added
                removed[i] += commit.removed
            }
            Contributor(
                person = person,
                commits = commits.toList(),
                added = added.toList(),
                removed = removed.toList(),
            )
        }
        // hiddenPersons counts the persons cut by the limit. With no series, maxCommitsPerDay is
        // 0.
        return CodebaseContributorsResponse(
            coverage = builder.coverage,
            dateLabels = range.label,
            dateEpochs = range.days.map { range.toEpochMillis(it) },
            totalCommits = totals.toList(),
            persons = series,
            hiddenPersons = builder.persons.size - shown.size,
            maxCommitsPerDay = series.maxOfOrNull { it.commits.max() } ?: 0,
        )
    }
}
