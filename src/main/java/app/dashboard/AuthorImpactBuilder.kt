package app.dashboard

import com.altatix.client.response.dashboard.AuthorImpactResponse
import com.altatix.client.response.dashboard.AuthorSpot
import com.altatix.client.response.dashboard.HotSpot
import com.altatix.codemap.CodeMap
import kotlin.math.max

/**
 * The author's code impact: the code files the author committed to, ranked by
 * authored commits × (1 + fan-in) × lines, with counts of the files that reach into them
 * from elsewhere, of the files only the author changed, and of the hot spots the author touched.
 */
object AuthorImpactBuilder {
    /**
     * Per-path tallies. Commits, line counts and lastTime cover only the author's commits, while
     * touches count every commit.
     */
    private class AuthorFileStats {
        var commits: Int = 0
        var touches: Int = 0
        var added: Int = 0
        var removed: Int = 0
        var lastTime: Long = 0L
        var otherAuthorCommits: Boolean = false
    }

    /**
     * @param hotSpots the hot spot list already computed by the caller, or null
     *   to calculate it here.
     */
    fun buildImpact(
        history: AuthorHistory,
        codeMap: CodeMap,
        limit: Int = 15,
        hotSpots: List<HotSpot>? = null,
    ): AuthorImpactResponse {
        val repository = history.repository
        val author = history.author.id

        val index = CodeMapIndex.obtain(codeMap)
        val statsByPath = HashMap<String, AuthorFileStats>()

        for (commit in repository.commits) {
            val mine = repository.resolver.nameOf(commit) == author
            // Grouping by current path counts a commit once per file even when it holds several
            // changes to it; their line counts are summed.
            val files = commit.files.groupBy { it.pathNow }
            for ((path, changes) in files) {
                val file = codeMap.files[path] ?: continue
                // Only code files with positive lines count; paths absent from the code map are
                // skipped.
                if (file.category != "code" || file.lines <= 0) continue
                val stats = statsByPath.getOrPut(path) { AuthorFileStats() }
                stats.touches += 1
                if (mine) {
                    stats.commits += 1
                    stats.added += changes.sumOf { it.added }
                    stats.removed += changes.sumOf { it.removed }
                    stats.lastTime = max(stats.lastTime, commit.time)
                } else {
                    stats.otherAuthorCommits = true
                }
            }
        }
        // Drops paths only other authors changed, so touchedSet and all counts below cover the
        // author's files.
        statsByPath.entries.removeIf { it.value.commits == 0 }

        val spots = statsByPath.map { (path, stats) ->
            val file = codeMap.files.getValue(path)
            // Long arithmetic keeps the product from overflowing Int: 3 commits, fan-in 4, 200
            // lines gives 3 × 5 × 200 = 3000.
            AuthorSpot(
                path,
                stats.commits.toLong() * (1 + file.fanIn).toLong() * file.lines.toLong(),
                stats.commits,
                stats.touches,
                OwnershipCalculator.percent(stats.commits, stats.touches),
                file.fanIn,
                file.lines,
                stats.added,
                stats.removed,
                !stats.otherAuthorCommits,
                stats.lastTime,
                file.module,
                index.pathOf(path),
            )
        }.sortedWith(
            PathTiebreakComparator(
                ChangesTiebreakComparator(
                    ScoreDescComparator()
                )
            )
        )
        // Limit is clamped to 1..100; more counts the ranked spots left out.
        val shown = spots.take(limit.coerceIn(1, 100))
        val more = spots.size - shown.size

        // The blast radius reaching beyond the author's own fields: dependencies entering the
        // files the author has changed from elsewhere.
        val touchedSet = statsByPath.keys
        val reachers = HashSet<String>()
        for (path in touchedSet) {
            reachers.addAll(codeMap.links[path].orEmpty().map { it.from })
        }
        // Links from files the author also changed are not external.
        val externalReach = reachers.count { it !in touchedSet }

        // With no hot spots given, the top 15 are computed here.
        val hotMap = hotSpots ?: CodebaseHotSpots.hotSpots(repository, codeMap, 15).spots
        val soloFiles = statsByPath.values.count { !it.otherAuthorCommits }
        val riskTouched = hotMap.count { it.path in touchedSet }

        return AuthorImpactResponse(
            repository.coverage,
            history.author,
            shown,
            more,
            statsByPath.size,
            externalReach,
            soloFiles,
            riskTouched,
            hotMap.size,
        )
    }

}
