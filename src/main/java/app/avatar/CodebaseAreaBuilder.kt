/*
 * Tallies every file change from the history source's commits by current path, then groups those
 * tallies into areas twice, once by the resolver's current mapping and once by its previous
 * mapping. It returns both lists with the source revision. Each area reports distinct commits,
 * new, modified and deleted file counts, and summed added and removed lines.
 */
package app.avatar

import com.altatix.client.response.dashboard.AreaChange
import com.altatix.client.response.dashboard.CodebaseAreasResponse
import com.altatix.codemap.CodeMap
import com.altatix.git.history.GitFileChange

/**
 * Build top-level coarse-area aggregates for the codebase.
 *
 * "Current" areas group paths by the resolver's current mapping and carry the area id as
 * display path. "Previous" areas group the same files by the resolver's previous mapping
 * and carry no display path.
 */
object CodebaseAreaBuilder {

    /**
     * Per-path accumulator. first stays the change met first in commit iteration order, and latest
     * is overwritten by each later one. shas is a set, so several changes to one path within a
     * single commit count only once.
     */
    private class FileTally(
        val first: GitFileChange,
        var latest: GitFileChange,
        var added: Int = 0,
        var removed: Int = 0,
        val shas: HashSet<String> = HashSet(),
    )

    fun buildAreas(source: HistorySource, codeMap: CodeMap): CodebaseAreasResponse {
        val resolver = PathResolver.from(codeMap)
        val byPath = LinkedHashMap<String, FileTally>()
        for (commit in source.commits()) {
            for (file in commit.files) {
                val now = file.pathNow
                // Keying on pathNow merges changes recorded under different old paths into one
                // tally, and first is fixed only when the tally is created.
                val stats = byPath.getOrPut(now) { FileTally(file, file) }
                stats.latest = file
                stats.added += file.added
                stats.removed += file.removed
                stats.shas += commit.sha
            }
        }

        /**
         * The same byPath map feeds both groupings, and neither grouping changes it.
         */
        return CodebaseAreasResponse(
            source.revision(),
            groupAreas(
                byPath = byPath,
                areaIdOf = resolver::currentPathOf,
                areaNameOf = resolver::currentNameOf,
                displayPathOf = { it },
            ),
            groupAreas(
                byPath = byPath,
                areaIdOf = resolver::previousPathOf,
                areaNameOf = resolver::previousNameOf,
                displayPathOf = { null },
            ),
        )
    }

    private fun groupAreas(
        byPath: Map<String, FileTally>,
        areaIdOf: (String) -> String,
        areaNameOf: (String) -> String?,
        displayPathOf: (String) -> String?,
    ): List<AreaChange> {
        val groups = LinkedHashMap<String, MutableList<FileTally>>()
        for ((path, stats) in byPath) {
            groups.getOrPut(areaIdOf(path)) { mutableListOf() }.add(stats)
        }
        return groups.map { (id, files) ->
            val deleted = files.count { it.first.status == "deleted" }
            // Classification reads only the first and latest change. A file whose first change is
            // deleted counts as deleted, even if its latest change is added. Otherwise a latest
            // change of added counts as added, for example first modified then latest added. The
            // rest are modified, so the three counts never overlap and sum to files.size.
            val added = files.count { it.first.status != "deleted" && it.latest.status == "added" }
            AreaChange(
                id,
                areaNameOf(id),
                displayPathOf(id),
                files.flatMapTo(HashSet()) { it.shas }.size,
                added,
                files.size - added - deleted,
                deleted,
                files.sumOf { it.added },
                files.sumOf { it.removed },
            )
        }.sortedWith(
            // Most changed lines first, then most commits, then by id.
            compareByDescending<AreaChange> { it.added + it.removed }.thenByDescending { it.commits }.thenBy { it.id },
        )
    }
}
