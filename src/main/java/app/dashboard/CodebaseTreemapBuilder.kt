package app.dashboard

import com.altatix.client.response.dashboard.CodebaseTreemapResponse
import com.altatix.client.response.dashboard.TreemapArea
import com.altatix.codemap.CodeMap

/**
 * Builds the [CodebaseTreemapResponse] for a [CodebaseHistory]: code files grouped by module,
 * sized by line count, with the module's commit and changed-line totals.
 */
object CodebaseTreemapBuilder {

    /**
     * Groups every code file with lines into its module's [TreemapArea] (file count and line total)
     * and attaches the commits and added/removed lines seen for that module — one pass over the commits.
     */
    fun buildTreemap(history: CodebaseHistory, map: CodeMap): CodebaseTreemapResponse {
        val lookup = CodeMapLookup.obtain(map)
        // Non-code and empty files are left out, so a module holding only such files gets no area
        // even when commits touched it.
        val files = map.files.values.filter { it.category == "code" && it.lines > 0 }
        val statsByModule = HashMap<String, CommitStats>()
        for (commit in history.commits) {
            // Grouping per commit means a commit counts once per module it touched, however many
            // of that module's files changed.
            for ((module, changes) in commit.files.groupBy { lookup.moduleOf(it.pathNow) }) {
                val acc = statsByModule.getOrPut(module) { CommitStats() }
                acc.commits++
                acc.added += changes.sumOf { it.added }
                acc.removed += changes.sumOf { it.removed }
            }
        }
        val areas = files.groupBy { it.module }.map { (module, modFiles) ->
            val stats = statsByModule[module]
            TreemapArea(
                id = module,
                title = lookup.titleOf(module),
                module = module.ifEmpty { null },
                lines = modFiles.sumOf { it.lines },
                fileCount = modFiles.size,
                commits = stats?.commits ?: 0,
                additions = stats?.added ?: 0,
                deletions = stats?.removed ?: 0,
            )
        }.sortedWith(
            TreemapAreaTieBreakComparator(TreemapAreaLinesComparator())
        )
        return CodebaseTreemapResponse(
            coverage = history.coverage,
            areas = areas,
            totalLines = areas.sumOf { it.lines },
        )
    }

    private class CommitStats(var commits: Int = 0, var added: Int = 0, var removed: Int = 0)
}
