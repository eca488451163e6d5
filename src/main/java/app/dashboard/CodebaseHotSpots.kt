/*
 * Ranks code files by churn from the dashboard's commits. Each commit's edits are grouped per file
 * and added into per-file stats, then scored with the code map's fan-in and line count, sorted,
 * and cut to a capped limit. The stats live only in a local map for one call.
 */
package app.dashboard

import com.altatix.client.response.dashboard.CodebaseHotSpotsResponse
import com.altatix.client.response.dashboard.HotSpot
import com.altatix.codemap.CodeMap

/**
 * Hot spots: code files ranked by `changes × (1 + fanIn) × lines` — high churn in a large, heavily
 * used file floats to the top. [limit] sets how many to return; the response carries how many
 * were trimmed.
 */
internal object CodebaseHotSpots {

    fun hotSpots(dashboard: DashboardBuilder, codeMap: CodeMap, limit: Int): CodebaseHotSpotsResponse {
        val lookup = CodeMapLookup.obtain(codeMap)
        val stats = HashMap<String, FileStats>()
        for (commit in dashboard.commits) {
            val author = dashboard.resolver.nameOf(commit)
            // Grouping by current path makes a commit count once per file, even when it has
            // several entries for that file, while added and removed lines still sum over every
            // entry.
            for ((path, edits) in commit.files.groupBy { it.pathNow }) {
                val file = codeMap.files[path] ?: continue
                // Files missing from the code map, not in the "code" category, or with zero lines
                // never get stats.
                if (file.category != "code" || file.lines <= 0) continue
                val st = stats.getOrPut(path) { FileStats() }
                st.changes += 1
                st.added += edits.sumOf { it.added }
                st.removed += edits.sumOf { it.removed }
                st.lastTime = maxOf(st.lastTime, commit.time)
                st.authors.add(author)
            }
        }
        // Every stats key passed the code-map check, so getValue finds it. The score starts as a
        // Long to avoid Int overflow: 3 changes, fanIn 2 and 100 lines give 3 × 3 × 100 = 900.
        val full = stats.map { (path, st) ->
            val info = codeMap.files.getValue(path)
            HotSpot(
                path = path,
                score = st.changes.toLong() * (1 + info.fanIn) * info.lines,
                changes = st.changes,
                fanIn = info.fanIn,
                lines = info.lines,
                added = st.added,
                removed = st.removed,
                authors = st.authors.size,
                lastChange = st.lastTime,
                module = info.module,
                mapPath = lookup.pathOf(path)
            )
        }.sortedWith(
            compareByDescending<HotSpot> { it.score }
                .thenByDescending { it.changes }
                .thenBy { it.path }
        )
        // A limit of 0 returns one file and 500 returns 100. The trimmed count is zero when fewer
        // files exist than the cap.
        val take = limit.coerceIn(1, 100)
        val trimmed = full.take(take)
        return CodebaseHotSpotsResponse(dashboard.coverage, trimmed, full.size - trimmed.size)
    }

    private class FileStats {
        var changes = 0
        var added = 0
        var removed = 0
        var lastTime = 0L
        val authors = HashSet<String>()
    }
}
