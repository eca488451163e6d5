/*
 * Builds three read-only tools a model can call over a folder: glob, grep and read_file. Each call
 * fetches the listing afresh through listPaths, and reads file text through readText, which gives
 * null for a file it cannot return. Answers are plain text headed by a count. The first answer
 * that needs it asks truncated once and caches the result in cut. read_file reports each file it
 * returns to onRead, and a path it cannot resolve becomes a ReviewRejectedException.
 */
package com.altatix.ai.session

import app.dashboard.ArgReader
import app.dashboard.ReviewRejectedException
import app.dashboard.ToolSpec
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.FileSystems
import java.nio.file.Paths

/**
 * The file tools over the open folder as it is now: glob lists paths, grep searches the text files,
 * read_file reads one by lines. [onRead] hears of every file read_file returns; [truncated] says the
 * folder's listing was cut short.
 */
class FileTools(
    private val listPaths: suspend () -> List<String>,
    private val readText: suspend (String) -> String?,
    private val onRead: (String, String) -> Unit,
    private val truncated: suspend () -> Boolean,
) {
    fun tools(): List<ToolSpec> = listOf(glob(), grep(), readFile())

    private fun glob() = ToolSpec(
        "glob",
        "Paths of the folder's files matching a glob pattern, such as `src/**/*.kt`; a pattern without `/` " +
            "matches file names anywhere. At most $MAX_PATHS.",
        JsonObjectSchema.builder().addStringProperty("pattern", "The glob pattern.").required("pattern").build(),
        readOnly = true,
    ) { args ->
        val pattern = ArgReader.requireString(args, "pattern")
        // The count covers every match, but only the first MAX_PATHS are listed: 250 matches print
        // "250 files match …, the first 200 shown".
        val matches = listPaths().filter(matcher(pattern))
        buildString {
            append("${matches.size} files match $pattern")
            if (matches.size > MAX_PATHS) append(", the first $MAX_PATHS shown")
            append(note())
            append('.')
            matches.take(MAX_PATHS).forEach { append('\n').append(it) }
        }
    }

    private fun grep() = ToolSpec(
        "grep",
        "Lines of the folder's text files matching a regular expression, as `path:line: text`; `glob` limits the " +
            "files searched. At most $MAX_HITS lines.",
        JsonObjectSchema.builder()
            .addStringProperty("pattern", "A regular expression (Java syntax).")
            .addStringProperty("glob", "Only files matching this glob pattern.")
            .required("pattern")
            .build(),
        readOnly = true,
    ) { args ->
        val pattern = ArgReader.requireString(args, "pattern")
        // The pattern compiles here, so an invalid one throws before any file is read.
        val regex = Regex(pattern)
        // Without a glob argument every listed file is searched.
        val files = listPaths().let { all -> ArgReader.optString(args, "glob")?.let { all.filter(matcher(it)) } ?: all }
        val hits = ArrayList<String>()
        val inFiles = HashSet<String>()
        var more = false
        for (path in files) {
            // Files readText cannot return are skipped and do not count toward the file total.
            val text = readText(path) ?: continue
            for ((index, line) in text.lineSequence().withIndex()) {
                if (!regex.containsMatchIn(line)) continue
                // Stops at the first match past MAX_HITS, so more only says at least one further
                // line matched.
                if (hits.size == MAX_HITS) {
                    more = true
                    break
                }
                // Line numbers start at 1; each line is trimmed and cut to MAX_LINE characters.
                hits.add("$path:${index + 1}: ${line.trim().take(MAX_LINE)}")
                inFiles.add(path)
            }
            if (more) break
        }
        buildString {
            append("${hits.size} lines in ${inFiles.size} files match $pattern")
            if (more) append(", stopped at $MAX_HITS: narrow the pattern or the glob")
            append(note())
            append('.')
            hits.forEach { append('\n').append(it) }
        }
    }

    private fun readFile() = ToolSpec(
        "read_file",
        "A file of the folder as it is now, by lines: `path` is the file or the end of it; `from` the first line " +
            "(default 1); up to $MAX_LINES lines a call, and it says where to go on.",
        JsonObjectSchema.builder()
            .addStringProperty("path", "The file, or the end of its path.")
            .addIntegerProperty("from", "The first line to read.")
            .required("path")
            .build(),
        readOnly = true,
    ) { args ->
        val ask = ArgReader.requireString(args, "path").trim('/')
        val paths = listPaths()
        // An exact path wins; otherwise the paths ending in "/" plus the asked path match, so
        // "A.kt" finds "src/A.kt" but not "src/BA.kt".
        val matches = paths.filter { it == ask }.ifEmpty { paths.filter { it.endsWith("/$ask") } }
        // No match or several matches reject the call; with several, up to five are named.
        val path = matches.singleOrNull() ?: throw ReviewRejectedException(
            if (matches.isEmpty()) "No file ending in $ask is in the folder${note()}."
            else "${matches.size} files end in $ask: ${matches.take(5).joinToString(", ")}. Give a longer path."
        )
        val text = readText(path) ?: throw ReviewRejectedException("$path cannot be read (too large, or not text).")
        // A trailing newline leaves an empty last element, which is dropped, so "a\nb\n" counts 2
        // lines, not 3.
        val all = text.lines().let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }
        val first = (ArgReader.optInt(args, "from") ?: 1).coerceIn(1, all.size.coerceAtLeast(1))
        // For a 1200-line file read from 1, last is 500 and the answer asks for from=501 next.
        val last = minOf(all.size, first + MAX_LINES - 1)
        // onRead gets the whole text, not only the lines returned.
        onRead(path, text)
        "$path: lines $first to $last of ${all.size}" +
            (if (last < all.size) ": ask from=${last + 1} for the rest" else ", the whole file") + ".\n" +
            (first..last).joinToString("\n") { "$it  ${all[it - 1]}" }
    }

    /** Whether the listing is cut short, asked once: every answer reads the same listing. */
    private var cut: Boolean? = null

    /** Says when the listing behind an answer is incomplete. */
    private suspend fun note(): String =
        if (cut ?: truncated().also { cut = it }) " (the folder's listing is cut short, so some files are missing)" else ""

    /** Matches a path against [pattern]; a pattern without `/` is matched against the file name. */
    private fun matcher(pattern: String): (String) -> Boolean {
        val glob = FileSystems.getDefault().getPathMatcher("glob:$pattern")
        return { path ->
            val target = Paths.get(path)
            glob.matches(target) || ('/' !in pattern && target.fileName != null && glob.matches(target.fileName))
        }
    }

    /**
     * Caps on listed paths, grep lines, characters per grep line and lines per read keep each
     * answer small.
     */
    private companion object {
        const val MAX_PATHS = 200
        const val MAX_HITS = 100
        const val MAX_LINE = 200
        const val MAX_LINES = 500
    }
}
