package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentEditFailure
import com.altatix.client.response.dashboard.AgentFile
import com.altatix.client.response.dashboard.AgentRangeFile
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.agents.ToolUse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

class AgentLogStore(private val cache: SessionFactsCache, private val logStore: CorrectionStore, private val client: GitClient, private val sessionFacts: AgentLogs) : AutoCloseable {

    /**
     * Count the lines in a file, or `null` if it can't be read as text, so a read
     * error is just no count.
     */
    private fun countLines(path: Path): Int? =
        runCatching { Files.newBufferedReader(path).use { r -> r.lineSequence().count() } }.getOrNull()

    /**
     * Shape the per-file tally into the wire list.
     */
    private fun buildAgentFiles(byPath: Map<String, List<Pair<String, ToolUse>>>, folder: Path, map: CodeMap?): List<AgentFile> =
        byPath.map { (path, hits) ->
            val uses = hits.map { it.second }
            // Write is counted apart from the other edits.
            val edits = uses.filter { it.category == "edit" && it.tool != "Write" }
            // editsFailed counts failed uses of every edit-category tool, Write included, while
            // edits leaves Write out.
            AgentFile(
                relativePath = path,
                reads = uses.count { it.category == "read" },
                edits = edits.size,
                writes = uses.count { it.tool == "Write" },
                editsFailed = uses.count { it.category == "edit" && it.failed },
                sessions = hits.map { it.first }.distinct().size,
                exists = Files.exists(folder.resolve(path)),
                fanIn = map?.files()?.get(path)?.fanIn,
            )
        }

    /**
     * Build the stalled-file breakdown: only the files that had at least one failed
     * tool use, with each file's failure reasons counted, its line count and its
     * latest failure reason.
     */
    private fun buildEditFailures(uses: List<ToolUse>, folder: Path): List<AgentEditFailure> =
        uses.groupBy { it.path.orEmpty() }.mapNotNull { (path, fileUses) ->
            if (fileUses.none { it.failed }) return@mapNotNull null
            // Never empty here, since files with no failure were dropped above.
            val failed = fileUses.filter { it.failed }
            AgentEditFailure(
                relativePath = path,
                edits = fileUses.size,
                failed = failed.size,
                // Count the failures per reason.
                failures = failed.groupingBy { it.error }
                    .eachCount(),
                lines = countLines(folder.resolve(path)),
                // Scrub the latest failure reason of anything that looks like a secret.
                details = failed.maxByOrNull { it.at }?.error?.let(SecretMasker::mask),
            )
        }

    /**
     * Preferences for the current folder are keyed by its path string.
     */
    private fun loadFolderPreferences(): Map<String, Boolean> = logStore.load(requireFolder().toString())

    private fun loadPreferences(key: String): Map<String, Boolean> = logStore.load(key)

    private fun savePreferences(key: String, preferences: Map<String, Boolean>) {
        logStore.save(key, preferences)
    }

    private fun quoted(name: String): CharSequence = "`$name`"

    /**
     * The log files in `folder`, with how many of them the session facts accept.
     */
    private fun countLogs(folder: Path): Pair<List<AgentLogs.LogFile>, Int> {
        val files = sessionFacts.logFiles(folder)
        // All log files are returned, including those the session facts reject; the count covers
        // only the accepted ones.
        return files to files.count { sessionFacts.accepts(it) }
    }

    /**
     * Resolves the files changed between two commits and, for each file that still
     * exists, counts its added lines and how many of them are in `touched`, and
     * collects what those lines map to. Blocking Git I/O. Throws [ApiException] when
     * the folder is not a repository or a commit does not resolve.
     */
    private fun rangeFiles(folder: Path, base: String, head: String, touched: HashMap<String, Map<Int, Set<String>>>): List<Triple<AgentRangeFile, Set<String>, String>> {
        val repo = client.open(folder)
            ?: throw ApiException("DASHBOARD_NOT_A_REPOSITORY", "This folder is not in a Git repository.", 404)
        // `use` closes the repository even when resolving a commit throws.
        return repo.use { git ->
            val from = git.resolve(base)
                ?: throw ApiException("DASHBOARD_NO_COMMIT", "No commit is called $base.", 404)
            val to = git.resolve(head)
                ?: throw ApiException("DASHBOARD_NO_COMMIT", "No commit is called $head.", 404)
            git.changes(from, to)
                .filter { it.status != "deleted" }
                .mapNotNull { change ->
                    val now = git.read(to, change.path)?.let { FileLines.keys(it) } ?: return@mapNotNull null
                    // For a rename, the base side is read at its old path, so lines carried over
                    // by the rename are not counted as added; a file absent at base counts every
                    // line as added.
                    val before = git.read(from, change.oldPath ?: change.path)?.let { FileLines.keys(it) } ?: emptySet()
                    // Set difference of line keys: a key present at both commits is never counted
                    // as added, however often it appears.
                    val added = now - before
                    val lines = touched[change.path] ?: emptyMap()
                    // E.g. added keys {3, 5, 9} with touched entries for 5 and 9 give two of three
                    // added lines touched.
                    val file = AgentRangeFile(change.path, added.size, added.count { lines.containsKey(it) })
                    // The union of what the touched added lines map to; added lines with no
                    // touched entry contribute nothing.
                    Triple(file, added.flatMap { lines[it].orEmpty() }.toSet(), change.path)
                }
        }
    }

    internal companion object {
        /**
         * How long an entry of the session-facts cache stays on disk.
         */
        internal val cacheTtl: Duration

        /**
         * The session-facts cache, kept on disk for [cacheTtl].
         */
        internal fun createCache(cacheDir: CacheDir): Cache {
            val cache = cacheDir.create(filename = "Agent logs \u00b7 session facts", maxEntries = 8, disk = DiskPolicy(ttl = cacheTtl))
            return cache
        }

        /**
         * The cache behind the correction store.
         */
        internal fun createStore(cacheDir: CacheDir): Cache {
            val store = CorrectionStore.create(cacheDir)
            return store
        }

    }
}
