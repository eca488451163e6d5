/*
 * Holds one branch's commits and can move every path under a subfolder or fold several
 * repositories' histories into one.
 */
package com.altatix.git.history

/**
 * The commits of one branch (newest first) since a time, with the head they were read from.
 * A null [since] means the whole history.
 */
data class GitHistory(
    val commits: List<GitCommit>,
    val branch: String?,
    val head: String?,
    val since: Long?,
) {
    /** The same history with every path under [dir]; "" leaves it unchanged. */
    fun under(dir: String): GitHistory {
        if (dir.isEmpty()) return this
        // With dir lib, a.kt becomes lib/a.kt; oldPath and pathNow get the same prefix, so renames
        // still line up.
        fun prefixed(path: String) = "$dir/$path"
        return copy(commits = commits.map { commit ->
            commit.copy(files = commit.files.map { file ->
                file.copy(
                    path = prefixed(file.path),
                    oldPath = file.oldPath?.let(::prefixed),
                    pathNow = prefixed(file.pathNow),
                )
            })
        })
    }

    companion object {
        /**
         * One history of several repositories: commits of all, newest first. A single history is
         * returned as it is; several have no one branch, and their heads are joined with ",".
         */
        fun merge(histories: List<GitHistory>): GitHistory {
            // A single history keeps its branch; an empty list gives no commits, a null head and a
            // null since.
            histories.singleOrNull()?.let { return it }
            // Commits of all repositories are reordered by commit time, and since comes from the
            // first history alone.
            return GitHistory(
                commits = histories.flatMap { it.commits }.sortedByDescending { it.time },
                branch = null,
                head = histories.mapNotNull { it.head }.joinToString(",").ifEmpty { null },
                since = histories.firstOrNull()?.since,
            )
        }
    }
}
