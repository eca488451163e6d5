package app.dashboard

import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitFileChange
import tools.jackson.databind.JsonNode

/**
 * Generates an AI review of a contributor's work by tool-calling. Every tool output is kept in
 * [toolOutputs], and the file paths a tool lists are recorded with [recordPath].
 */
class AuthorReview(
    val historyService: GitHistoryService,
) {

    val toolOutputs: MutableList<String> = mutableListOf()

    /**
     * Keeps the first-seen order of paths and drops repeats, so a file listed by several tools
     * appears once.
     */
    private val recordedPaths = LinkedHashSet<String>()

    fun recordPath(path: String) {
        recordedPaths.add(path)
    }

    internal suspend fun listed(): List<String> = recordedPaths.toList()

    /**
     * Runs [tool] and keeps its output. Except for `read_file`, every line after the first names a
     * file: for `grep` the path is taken from the match, otherwise it is the text before " (".
     */
    fun trackedTool(tool: ToolSpec): suspend (JsonNode) -> String = { node ->
        val output = tool.handler(node)
        toolOutputs += output
        if (tool.name != "read_file") {
            // The first line of a tool's output is a header, not a file, so it is skipped.
            for (line in output.lineSequence().drop(1)) {
                val path = if (tool.name == "grep") {
                    // Lines that do not match the grep pattern give null and record nothing.
                    grepLine.find(line)?.groupValues?.get(1)
                } else {
                    // For example, "src/A.kt (12 lines)" gives "src/A.kt". A line that is empty or
                    // still has a space before " (" is not taken as a path.
                    line.substringBefore(" (").trim().takeIf { it.isNotEmpty() && ' ' !in it }
                }
                path?.let { recordPath(it) }
            }
        }
        output
    }

    /** Runs [handler] and keeps its output. */
    fun tracked(handler: suspend (JsonNode) -> String): suspend (JsonNode) -> String = { node ->
        handler(node).also { toolOutputs += it }
    }

    /** Commit count per author key, largest first. */
    fun commitCountsByAuthor(commits: Iterable<GitCommit>): List<Map.Entry<String, Int>> =
        commits.groupingBy { historyService.identities.authorKey(it) }
            .eachCount()
            .entries
            .sortedByDescending { it.value }

    /** File changes ordered by changed lines (added + removed), largest first. */
    fun largestChanges(changes: Iterable<GitFileChange>): List<GitFileChange> =
        changes.sortedByDescending { it.added + it.removed }

    /**
     * For grep, "src/A.kt:42: val x" gives "src/A.kt". The path ends at the first ':'.
     */
    companion object {
        /** A grep output line; group 1 is the file path. */
        val grepLine = Regex("^([^:]+):\\d+:")
    }
}
