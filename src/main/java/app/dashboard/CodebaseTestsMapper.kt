/*
 * Counts, overall and per module, how many commits touching "code" files also touch a "test" file.
 * Each commit's files are grouped by lookup category. A qualifying commit is counted once per
 * distinct module of its code files. Areas are ordered by share ascending, then commits
 * descending, then id ascending, through nested comparators.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AreaTests
import com.altatix.client.response.dashboard.CodebaseTestsResponse
import com.altatix.codemap.CodeMap

/**
 * Derives test coverage from the commit history.
 *
 * Each code commit is treated as test-covered when the same commit also includes a `test` file change.
 */
object CodebaseTestsMapper {
    fun build(history: CodebaseHistory, codeMap: CodeMap): CodebaseTestsResponse {
        val lookup = CodeMapLookup.obtain(codeMap)
        val overall = TestCounts()
        val byArea = HashMap<String, TestCounts>()

        for (commit in history.commits) {
            val byCategory = commit.files.groupBy { lookup.categoryOf(it.pathNow) }
            // Commits with no code files are skipped entirely, so they affect neither the
            // numerator nor the denominator.
            val code = byCategory["code"] ?: continue
            val hasTest = byCategory.containsKey("test")
            overall.commits += 1

            if (hasTest) overall.withTests += 1

            // A set keeps each module once per commit, e.g. code files in modules a, a, b add one
            // commit to a and one to b.
            val areas = code.mapTo(HashSet()) { lookup.moduleOf(it.pathNow) }

            for (area in areas) {
                val areaCounts = byArea.getOrPut(area) { TestCounts() }
                areaCounts.commits += 1

                if (hasTest) areaCounts.withTests += 1
            }
        }

        // Share is the percentage of an area's commits that had tests; the module id also fills
        // category.
        val areas = byArea.map { (area, counts) ->
            AreaTests(
                id = area,
                label = lookup.titleOf(area),
                category = area,
                commits = counts.commits,
                withTests = counts.withTests,
                share = OwnershipCalculator.percent(counts.withTests, counts.commits),
            )
        }.sortedWith(
            IdTieBreakComparator(
                CommitsTieBreakComparator(ShareComparator())
            )
        )

        return CodebaseTestsResponse(
            coverage = history.coverage,
            commits = overall.commits,
            withTests = overall.withTests,
            share = OwnershipCalculator.percent(overall.withTests, overall.commits),
            areas = areas,
        )
    }

    /**
     * Mutable counters, updated in place through the map entry.
     */
    private class TestCounts(var commits: Int = 0, var withTests: Int = 0)

    private class ShareComparator : Comparator<AreaTests> {
        override fun compare(a: AreaTests, b: AreaTests) = compareValues(a.share, b.share)
    }

    /**
     * Breaks share ties by more commits first, e.g. at equal share an area with 10 commits
     * precedes one with 4.
     */
    private class CommitsTieBreakComparator(private val base: Comparator<AreaTests>) : Comparator<AreaTests> {
        override fun compare(a: AreaTests, b: AreaTests): Int {
            val primary = base.compare(a, b)

            return if (primary != 0) primary else compareValues(b.commits, a.commits)
        }
    }

    /**
     * Outermost comparator; ids are unique map keys, so the final order does not depend on HashMap
     * iteration.
     */
    private class IdTieBreakComparator(private val base: Comparator<AreaTests>) : Comparator<AreaTests> {
        override fun compare(a: AreaTests, b: AreaTests): Int {
            val primary = base.compare(a, b)

            return if (primary != 0) primary else compareValues(a.id, b.id)
        }
    }
}
