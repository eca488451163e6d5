package app.dashboard

import com.altatix.client.response.dashboard.CodebaseQuadrantResponse
import com.altatix.client.response.dashboard.QuadrantFile
import com.altatix.codemap.CodeMap

/**
 * The quadrant view's data: change frequency per code file = number of commits
 * touching it, joined to the map for lines/fan-in/module, with the median
 * changes and lines across all such files. Bounded to the [limit] most-changed
 * code files; the number of files left out is reported.
 */
object QuadrantCalculator {

    fun buildQuadrant(
        git: DashboardBuilder,
        map: CodeMap,
        limit: Int = 400,
    ): CodebaseQuadrantResponse {
        val changes = HashMap<String, Int>()
        for (raw in git.commits) {
            // A set, so a commit counts once per file even if several entries name that path.
            val touched = HashSet<String>()
            for (f in raw.files) touched.add(f.pathNow)
            for (path in touched) {
                // Paths absent from the map, non-code files and zero-line files get no count.
                val entry = map.files[path] ?: continue
                if (entry.category == "code" && entry.lines > 0) changes.merge(path, 1, Int::plus)
            }
        }
        val rows = changes.map { (path, count) ->
            val entry = map.files.getValue(path)
            QuadrantFile(path, count, entry.lines, entry.fanIn, entry.module)
        }
        val bounded = rows
            .sortedWith(
                compareByDescending<QuadrantFile> { it.changes }
                    .thenByDescending { it.lines }
                    .thenBy { it.path }
            )
            .take(limit.coerceAtLeast(0))
        // Medians cover every counted file, not just the bounded list.
        return CodebaseQuadrantResponse(
            coverage = git.coverage,
            files = bounded,
            omittedFiles = rows.size - bounded.size,
            medianChanges = median(rows.map { it.changes }),
            medianLines = median(rows.map { it.lines }),
        )
    }

    /** Lower median. Empty → 0. */
    fun median(values: List<Int>): Int {
        if (values.isEmpty()) return 0
        val sorted = values.sorted()
        // For example, [1, 2, 3, 4] uses index 1 and gives 2.
        return sorted[(sorted.size - 1) / 2]
    }
}
