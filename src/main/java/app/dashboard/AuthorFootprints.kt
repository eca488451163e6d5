package app.dashboard

import com.altatix.client.response.dashboard.AuthorArea
import com.altatix.client.response.dashboard.AuthorFootprintResponse
import com.altatix.codemap.CodeMap

object AuthorFootprints {
    /**
     * What one author touched, aggregated over the index, at two
     * resolutions: areas and paths. A commit credits every area it
     * touches with one commit for its resolved author; churn is the
     * author's own share of a commit's numstat.
     */
    fun authorFootprint(
        author: AuthorHistory,
        codeMap: CodeMap,
    ): AuthorFootprintResponse {
        val lookup = CodeMapLookup.obtain(codeMap)
        val areas = buildAuthorAreas(author, lookup::moduleOf, ::passThrough, lookup::titleOf)
        // Paths use the same tallies keyed by file path, with no title.
        val paths = buildAuthorAreas(author, lookup::pathOf, lookup::layerNameOf) { null }
        return AuthorFootprintResponse(
            coverage = author.repository.coverage,
            author = author.author,
            modules = areas,
            paths = paths,
            soleAreas = areas.count { it.role == "sole" },
            topAreas = areas.count { it.role == "top" },
        )
    }

    /**
     * Per-area tallies: commits per resolved author, and the footprint
     * author's own churn and changed paths.
     */
    private class AreaStats(
        val commitCounts: HashMap<String, Int> = HashMap(),
        var added: Int = 0,
        var removed: Int = 0,
        val changedPaths: HashSet<String> = HashSet(),
    )

    private fun buildAuthorAreas(
        author: AuthorHistory,
        keyOf: (String) -> String,
        labelOf: (String) -> String,
        pathOf: (String) -> String?,
    ): List<AuthorArea> {
        val repository = author.repository
        val authorId = author.author.id
        val stats = HashMap<String, AreaStats>()
        // Memoizes keyOf so each distinct path is resolved once.
        val keyCache = HashMap<String, String>()
        for (commit in repository.commits) {
            val committer = repository.resolver.nameOf(commit)
            val mine = committer == authorId
            // Reset per commit, so a commit touching several files in one area adds one commit to
            // that area, not one per file.
            val seen = HashSet<String>()
            for (file in commit.files) {
                val key = keyCache.getOrPut(file.pathNow) { keyOf(file.pathNow) }
                val area = stats.getOrPut(key) { AreaStats() }
                // Every committer is tallied, not only the footprint author, so total and role
                // reflect the whole area.
                if (seen.add(key)) area.commitCounts.merge(committer, 1, ::sum)
                // Churn and changed paths come only from the author's own commits.
                if (mine) {
                    area.added += file.added
                    area.removed += file.removed
                    area.changedPaths.add(file.pathNow)
                }
            }
        }
        /**
         * Sorted by the author's commit count descending, then by churn descending, then by id, so
         * the order is reproducible.
         */
        return stats.mapNotNull { (key, area) ->
            val own = area.commitCounts[authorId] ?: return@mapNotNull null
            val total = area.commitCounts.values.sum()
            val role = when {
                // The author has commits here, so a single committer can only be the author. A tie
                // for the most commits still counts as top.
                area.commitCounts.size == 1 -> "sole"
                own == area.commitCounts.values.max() -> "top"
                else -> ""
            }
            AuthorArea(
                id = key,
                label = labelOf(key),
                path = pathOf(key),
                commits = own,
                areaCommits = total,
                share = OwnershipCalculator.percent(own, total),
                added = area.added,
                removed = area.removed,
                files = area.changedPaths.size,
                role = role,
            )
        }.sortedWith(AreaIdTieBreaker(ChurnTieBreaker(CommitCountOrder())))
    }

    private fun sum(a: Int, b: Int): Int = a + b

    private fun passThrough(name: String): String = name

}

/** More commits first. */
private class CommitCountOrder : Comparator<AuthorArea> {
    override fun compare(a: AuthorArea, b: AuthorArea): Int =
        compareValues(b.commits, a.commits)
}

/** Wraps another comparator so equal keys resolve by area id. */
private class AreaIdTieBreaker(
    private val comparator: Comparator<AuthorArea>,
) : Comparator<AuthorArea> {
    override fun compare(a: AuthorArea, b: AuthorArea): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.id, b.id)
    }
}

/** Wraps another comparator so equal keys resolve by larger churn first. */
private class ChurnTieBreaker(
    private val comparator: Comparator<AuthorArea>,
) : Comparator<AuthorArea> {
    override fun compare(a: AuthorArea, b: AuthorArea): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.added + b.removed, a.added + a.removed)
    }
}
