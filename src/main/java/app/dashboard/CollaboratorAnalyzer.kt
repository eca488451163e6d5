package app.dashboard

import com.altatix.client.response.dashboard.AuthorCollaboratorsResponse
import com.altatix.client.response.dashboard.Collaborator
import com.altatix.codemap.CodeMap

/**
 * Co-authorship analysis. Given an [AuthorHistory], find who *else* touched the same files.
 *
 * Each shared file is mapped to its module via a [CodeMap] lookup, and every co-author is summarized
 * with the module holding most of the files they share with the author. Co-authors are ranked by
 * shared-file count, then commit count, then name and id.
 */

object CollaboratorAnalyzer {

    /**
     * Find who else changed the files [author] changed. [codeMap] tells each file's module; a co-author's
     * module is the one with which they have the most shared files. Capped at [limit] (clamped 1..100);
     * the response also reports how many collaborators were hidden and how many of the author's files
     * nobody else changed.
     */
    fun findCollaborators(author: AuthorHistory, codeMap: CodeMap, limit: Int = 8): AuthorCollaboratorsResponse {
        val history = author.repository
        val subject = author.author.id
        val lookup = CodeMapLookup.obtain(codeMap)
        // The files this author changed, by current path.
        val changedFiles: Set<String> = author.commits.flatMapTo(HashSet()) { c -> c.files.map { it.pathNow } }
        // Per co-author: the subject's files they also changed, and how many of their commits did so.
        val acc = HashMap<String, AuthorStats>()
        // This set only ever holds paths from changedFiles, so distinctFiles below is never
        // negative.
        val sharedElsewhere = HashSet<String>() // subject's files that at least one co-author also changed
        for (commit in history.commits) {
            val other = history.resolver.nameOf(commit)
            // Skip the subject's own commits. This relies on nameOf returning the same keys
            // as Person.id.
            if (other == subject) continue
            val sharedHere = commit.files.mapNotNullTo(HashSet()) { change ->
                change.pathNow.takeIf { it in changedFiles }
            }
            // Commits sharing none of the subject's files are dropped, so a co-author's commit
            // count only covers overlapping commits.
            if (sharedHere.isEmpty()) continue
            sharedElsewhere.addAll(sharedHere)
            val a = acc.getOrPut(other) { AuthorStats() }
            a.files.addAll(sharedHere)
            a.commits += 1
        }
        // Every entry has at least one file, so first() always finds a module. Equal module counts
        // go to the lower module key.
        val ranked = acc.map { (who, a) ->
            val dominant = a.files.groupingBy { lookup.moduleOf(it) }.eachCount()
                .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).first().key
            Collaborator(who, history.resolver.displayName(who), a.files.size, a.commits, lookup.titleOf(dominant), dominant)
        }.sortedWith(compareByDescending<Collaborator> { it.sharedFiles }.thenByDescending { it.commits }
            .thenBy { it.name.lowercase() }.thenBy { it.id })
        // A limit of 0 keeps 1 and a limit of 500 keeps 100.
        val kept = ranked.take(limit.coerceIn(1, 100))
        // distinctFiles is the subject's files nobody else changed. For 10 changed files with 4
        // shared, it is 6.
        return AuthorCollaboratorsResponse(
            coverage = history.coverage,
            author = author.author,
            people = kept,
            more = ranked.size - kept.size,
            aloneFiles = changedFiles.size - sharedElsewhere.size,
            files = changedFiles.size,
        )
    }

    /** Per-author accumulators while mining: the shared files (unique paths, for ranking) and commit count. */
    private class AuthorStats(val files: HashSet<String> = HashSet(), var commits: Int = 0)

}
