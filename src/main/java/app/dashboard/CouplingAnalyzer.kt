/*
 * Finds pairs of code files that often change in the same commits but have no link in the code
 * map, and returns one page of them. Commits touching more than MAX_FILES_PER_COMMIT code files
 * are only counted as skipped. The other commits add an edit count for each file and a co-change
 * count for each pair. Pairs that pass the count and strength filters are ranked and then paged.
 */
package app.dashboard

import com.altatix.client.response.dashboard.CodebaseCouplingResponse
import com.altatix.client.response.dashboard.CoupledPair
import com.altatix.codemap.CodeMap

/** Pure, stateless: turns history + current map into the response page. */
object CouplingAnalyzer {

    private const val MAX_FILES_PER_COMMIT = 30
    private const val MIN_TOGETHER = 3
    private const val STRENGTH_THRESHOLD = 50

    fun buildResponse(
        history: CodebaseHistory,
        map: CodeMap,
        pageSize: Int = 12,
        page: Int = 0,
    ): CodebaseCouplingResponse {
        val editCount = HashMap<String, Int>() // code files only
        val pairCount = HashMap<Pair<String, String>, Int>() // sorted pair, code files
        var analyzed = 0
        var skipped = 0

        for (commit in history.commits) {
            // The sorted set drops duplicate paths and orders them, so every pair key below puts
            // the smaller path first.
            val changedHere = commit.files.mapTo(sortedSetOf()) { it.pathNow }
            val code = changedHere.filter { map.files[it]?.category == "code" }
            if (code.size > MAX_FILES_PER_COMMIT) {
                skipped++
                continue // cross-cutting commit, ignore
            }
            analyzed++
            code.forEach { editCount.merge(it, 1, Int::plus) }
            for (i in code.indices) {
                for (j in i + 1 until code.size) {
                    pairCount.merge(code[i] to code[j], 1, Int::plus)
                }
            }
        }

        val linked = map.links.mapTo(HashSet()) {
            // Links are put in the same smaller-first order, so a link in either direction
            // excludes the pair.
            if (it.from < it.to) it.from to it.to else it.to to it.from
        }

        // Ranking by together * strength favors pairs that are both frequent and strong; ties fall
        // back to path order so pages stay stable.
        val sorted = pairCount.asSequence()
            .filter { (pair, together) -> together >= MIN_TOGETHER && pair !in linked }
            .map { (pair, together) ->
                val aEdits = editCount.getValue(pair.first)
                // getValue cannot miss, because both files in a counted pair had their edit counts
                // raised in that same commit.
                val bEdits = editCount.getValue(pair.second)
                CoupledPair(
                    a = pair.first,
                    b = pair.second,
                    together = together,
                    aEdits = aEdits,
                    bEdits = bEdits,
                    strength = OwnershipCalculator.percent(together, minOf(aEdits, bEdits)),
                )
            }
            .filter { it.strength >= STRENGTH_THRESHOLD }
            .sortedWith(
                compareByDescending<CoupledPair> { it.together * it.strength }
                    .thenByDescending { it.together }
                    .thenBy { it.a }
                    .thenBy { it.b },
            )
            .toList()

        val n = pageSize.coerceAtLeast(1)
        // Out-of-range pages snap to the last page: 25 pairs with n = 12 give last index 24 / 12 =
        // 2, and with no pairs, -1 / 12 truncates to 0.
        val safePage = page.coerceIn(0, ((sorted.size - 1) / n).coerceAtLeast(0))
        val items = sorted.drop(safePage * n).take(n)
        // hidden counts the pairs after this page; 25 pairs on page 0 leave 13.
        return CodebaseCouplingResponse(
            coverage = history.coverage,
            items = items,
            hidden = (sorted.size - (safePage * n + items.size)).coerceAtLeast(0),
            commitsAnalyzed = analyzed,
            skippedLargeCommits = skipped,
            maxFilesPerCommit = MAX_FILES_PER_COMMIT,
            page = safePage,
            pageSize = n,
            totalPairs = sorted.size,
        )
    }
}
