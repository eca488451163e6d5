/*
 * Builds per-bucket commit totals for everyone, plus commit, added-line and removed-line series
 * for the first limit persons in builder.persons order. Bucket keys come from DateRange: each
 * commit's local date is mapped to its bucket start, and a commit whose start is missing from
 * range.buckets is left out of every series.
 */
package app.dashboard

import com.altatix.client.response.dashboard.CodebaseContributorsResponse
import com.altatix.client.response.dashboard.Contributor

/** Builds per-day commit series for the top contributors. */
object ContributorsReport {
    fun build(builder: DashboardBuilder, limit: Int): CodebaseContributorsResponse {
        val range = DateRange(builder)
        // A commit dated after the builder's timestamp has no bucket and is skipped.
        val dayIndex = range.buckets.withIndex().associate { it.value to it.index }
        // Maps a commit timestamp to the index of its day bucket, null when it has none.
        fun indexOf(epochMillis: Long): Int? = dayIndex[range.startOf(builder.toLocalDate(epochMillis))]

        // Totals cover all of builder.commits, so commits by persons beyond the limit are still
        // counted here.
        val totals = IntArray(range.buckets.size)
        builder.commits.forEach { commit -> indexOf(commit.time)?.let { totals[it]++ } }

        // A negative limit is clamped to 0, which hides everyone; with 12 persons and limit 5,
        // hiddenPersons is 7.
        val shown = builder.persons.take(limit.coerceAtLeast(0))
        val series = shown.map { person ->
            val commits = IntArray(range.buckets.size)
            val added = IntArray(range.buckets.size)
            val removed = IntArray(range.buckets.size)
            (builder.commitsByKey[person.id] ?: emptyList()).forEach { commit ->
                val i = indexOf(commit.time) ?: return@forEach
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
        // maxCommitsPerDay looks only at shown persons' single largest bucket, and is 0 when
        // nobody is shown.
        return CodebaseContributorsResponse(
            coverage = builder.coverage,
            dateLabels = range.granularity,
            dateEpochs = range.buckets.map { range.toEpochMillis(it) },
            totalCommits = totals.toList(),
            persons = series,
            hiddenPersons = builder.persons.size - shown.size,
            maxCommitsPerDay = series.maxOfOrNull { it.commits.max() } ?: 0,
        )
    }
}
