package app.dashboard

import com.altatix.client.response.dashboard.CodebaseWorkMixResponse
import com.altatix.client.response.dashboard.WorkSeries
import com.altatix.codemap.CodeMap
import com.altatix.git.history.GitCommit

/**
 * Builds the [CodebaseWorkMixResponse] for a [CodebaseHistory]: commits classified into work
 * buckets and binned along the repo's date range.
 */
object WorkMixBuilder {

    /** Bucket id → display label, in output order. */
    val CATEGORY_HEADINGS = listOf(
        "feature" to "Features",
        "fix" to "Fixes",
        "refactor" to "Refactors",
        "test" to "Tests",
        "docs" to "Docs",
        "build" to "Build",
    )

    // Commit-subject signal for restructuring work.
    private val REFACTOR_PATTERN =
        Regex("""\b(refactor|rename|clean ?up|tidy|simplif|restructur|reorganis|reorganiz|extract|move)""", RegexOption.IGNORE_CASE)

    /**
     * Classifies every commit into a fixed set of work buckets and bins it by date.
     */
    fun buildWorkMix(history: CodebaseHistory, map: CodeMap): CodebaseWorkMixResponse {
        val lookup = CodeMapLookup.obtain(map)
        val dateRange = DateRange(history)
        val dates = dateRange.buckets
        val indexOf = dates.withIndex().associate { (index, date) -> date to index }
        val perDay: Map<String, IntArray> = CATEGORY_HEADINGS.associate { heading -> heading.first to IntArray(dateRange.buckets.size) }
        for (commit in history.commits) {
            // Commits whose bin start is not among the range's dates are skipped, not counted.
            val bin = indexOf[dateRange.startOf(history.dateOf(commit.time))] ?: continue
            // getValue cannot fail, because classifyCommit only returns ids listed in
            // CATEGORY_HEADINGS.
            perDay.getValue(classifyCommit(commit, lookup))[bin]++
        }
        return CodebaseWorkMixResponse(
            coverage = history.coverage,
            resolution = dateRange.granularity,
            buckets = dateRange.buckets.map { date -> dateRange.toEpochMillis(date) },
            categories = CATEGORY_HEADINGS.map { (category, title) ->
                val counts = perDay.getValue(category)
                WorkSeries(category, title, counts.toList(), counts.sum())
            },
        )
    }

    /**
     * Buckets a commit into a work category by subject signals and the categories of the files it touched.
     */
    fun classifyCommit(commit: GitCommit, lookup: CodeMapLookup): String = when {
        // This is checked first, so a fix or revert whose subject also says rename counts as a
        // fix.
        CommitClassifier.isFixCommit(commit) || CommitClassifier.revertedSubject(commit) != null -> "fix"
        // The pattern anchors only at a word start, so stems match longer words: "simplif" matches
        // "simplified".
        REFACTOR_PATTERN.containsMatchIn(commit.subject) -> "refactor"
        else -> {
            val fileCategories = commit.files.mapTo(HashSet()) { lookup.categoryOf(it.pathNow) }
            when {
                // A commit with no files counts as a feature.
                fileCategories.isEmpty() -> "feature"
                fileCategories == setOf("test") -> "test"
                fileCategories == setOf("doc") -> "docs"
                // Any mix of only config and infra files is build work; one file of another
                // category makes it a feature.
                fileCategories.all { it == "config" || it == "infra" } -> "build"
                else -> "feature"
            }
        }
    }
}
