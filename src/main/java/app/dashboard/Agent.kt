package app.dashboard

import com.altatix.agentreplay.reader.ClaudeCodeReader
import com.altatix.agentreplay.reader.CodexReader
import com.altatix.agentreplay.reader.LogLines
import com.altatix.agentreplay.reader.ReplaySource
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/** A coding agent whose session logs the agent cards read: where the logs of a folder are, and how to read one. */
interface Agent {
    val id: String

    /** The logs of the sessions run in [root], changed at or after [since]. */
    fun logFiles(root: Path, since: Long): List<Path>

    /** A reader for one log of a session run in [root]. */
    fun replaySource(root: Path): ReplaySource
}

/** Claude Code: `<home>/projects/<the folder with every non-alphanumeric as '-'>/<session>.jsonl`. */
class ClaudeCodeAgent(private val home: Path) : Agent {
    override val id = "claude-code"

    override fun logFiles(root: Path, since: Long): List<Path> {
        val dir = projectDir(home, root)
        if (!dir.isDirectory()) return emptyList()
        // agent-*.jsonl are sub-agents' side chains, not sessions of their own.
        return Files.list(dir).use { files ->
            files.filter { it.extension == "jsonl" && !it.name.startsWith("agent-") && modifiedSince(it, since) }.sorted().toList()
        }
    }

    override fun replaySource(root: Path): ReplaySource = ClaudeCodeReader(root)

    companion object {
        fun projectDir(home: Path, root: Path): Path =
            home.resolve("projects").resolve(root.toString().replace(Regex("[^A-Za-z0-9]"), "-"))
    }
}

/** Codex: `<home>/sessions/YYYY/MM/DD/rollout-*.jsonl`, the session's folder named in its first record. */
class CodexAgent(private val home: Path) : Agent {
    override val id = "codex"

    /** Each log's session folder once read: a log's first record never changes, and every listing asks again. */
    private val folders = ConcurrentHashMap<Path, Path>()

    override fun logFiles(root: Path, since: Long): List<Path> {
        val dir = home.resolve("sessions")
        if (!dir.isDirectory()) return emptyList()
        return Files.walk(dir, 4).use { files ->
            files.filter { it.name.startsWith("rollout-") && it.extension == "jsonl" && modifiedSince(it, since) }
                .filter { runCatching { sessionFolder(it) == root.normalize() }.getOrDefault(false) }
                .sorted().toList()
        }
    }

    override fun replaySource(root: Path): ReplaySource = CodexReader(root)

    /** The cwd of the log's session_meta record, its first line. */
    private fun sessionFolder(file: Path): Path? {
        folders[file]?.let { return it }
        val first = Files.newBufferedReader(file).use { it.readLine() } ?: return null
        val record = LogLines.parse(first)?.takeIf { LogLines.text(it, "type") == "session_meta" } ?: return null
        return LogLines.text(record.path("payload"), "cwd")?.let { Path.of(it).normalize() }?.also { folders[file] = it }
    }
}

private fun modifiedSince(file: Path, since: Long): Boolean =
    runCatching { Files.getLastModifiedTime(file).toMillis() >= since }.getOrDefault(false)
