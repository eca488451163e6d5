/*
 * Builds a CodebaseAreasResponse in two stages. First it folds every commit's file changes into
 * per-path totals: first and latest change, summed line counts and distinct commit SHAs. Then it
 * groups those totals twice, once through ModuleResolver ids and once through MapPathResolver ids.
 * Each group becomes one AreaChange counting added, modified and deleted files and summing lines,
 * sorted by lines touched, then commits, then id.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AreaChange
import com.altatix.client.response.dashboard.CodebaseAreasResponse
import com.altatix.codemap.CodeMap
import com.altatix.git.history.GitFileChange

/**
 * Folds the commit history into two area change lists. Both lists are derived
 * from the same per-file counts produced in a single pass over the commits.
 */
object AreaAggregator {

    /** Per-file totals accumulated across every commit in the history. */
    private class FileChangeStats(
        val firstChange: GitFileChange,
        var latestChange: GitFileChange,
        var added: Int = 0,
        var removed: Int = 0,
        val commitShas: HashSet<String> = HashSet(),
    )

    fun buildResponse(builder: DashboardBuilder, codeMap: CodeMap): CodebaseAreasResponse {
        val lookup = CodeMapLookup.obtain(codeMap)
        val perFileChange = LinkedHashMap<String, FileChangeStats>()

        for (gitCommit in builder.commits) {
            for (fileChange in gitCommit.files) {
                // The first change seen for a path fixes firstChange; each later one overwrites
                // latestChange, so both depend on the order of builder.commits.
                val stats = perFileChange.getOrPut(fileChange.pathNow) {
                    FileChangeStats(firstChange = fileChange, latestChange = fileChange)
                }
                stats.latestChange = fileChange
                stats.added += fileChange.added
                stats.removed += fileChange.removed
                // A set, so a commit listing the same path twice counts once.
                stats.commitShas.add(gitCommit.sha)
            }
        }

        /**
         * The module list passes the area id as short name; the map path list passes null.
         */
        return CodebaseAreasResponse(
            builder.coverage,
            toAreaChanges(
                perFile = perFileChange,
                id = ModuleResolver(lookup),
                ownerName = ModuleTitleResolver(lookup),
                shortName = { it },
            ),
            toAreaChanges(
                perFile = perFileChange,
                id = MapPathResolver(lookup),
                ownerName = LabelResolver(lookup),
                shortName = { null },
            ),
        )
    }

    private fun toAreaChanges(
        perFile: LinkedHashMap<String, FileChangeStats>,
        id: (String) -> String,
        ownerName: (String) -> String,
        shortName: (String) -> String?,
    ): List<AreaChange> {
        val changesById = LinkedHashMap<String, MutableList<FileChangeStats>>()
        for ((filePath, stats) in perFile) {
            changesById.getOrPut(id(filePath)) { mutableListOf() }.add(stats)
        }
        return changesById.map { (areaId, files) ->
            val deleted = files.count { it.firstChange.status == "deleted" }
            // Excluding files whose first change is a deletion keeps a file from counting as both
            // added and deleted; the rest count as modified. Example: 5 files, 1 first deleted, 2
            // latest added gives 2 added, 2 modified and 1 deleted.
            val added = files.count {
                it.firstChange.status != "deleted" &&
                        it.latestChange.status == "added"
            }
            // The commit count is the union of SHAs across the area's files, so a commit touching
            // several files in one area counts once.
            AreaChange(
                areaId,
                ownerName(areaId),
                shortName(areaId),
                files.flatMapTo(HashSet()) { it.commitShas }.size,
                added,
                files.size - added - deleted,
                deleted,
                files.sumOf { it.added },
                files.sumOf { it.removed },
            )
        }.sortedWith(compareByDescending<AreaChange> { it.added + it.removed }
            .thenByDescending { it.commits }
            .thenBy { it.id })
    }
}
