package app.dashboard

import com.altatix.cache.MemoryPolicy
import com.altatix.dashboard.agents.AgentLine
import com.altatix.dashboard.agents.LineOutcome
import com.altatix.git.GitLogEntry
import com.altatix.git.GitRevision
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Resolves, for each [AgentLine] an agent wrote, what became of it in its file's commit history:
 * - [LineOutcome.KEPT]: committed after the write and still in the working tree;
 * - [LineOutcome.REWRITTEN_SOON] / [LineOutcome.REWRITTEN]: committed, but no longer in the
 *   working tree, depending on whether it disappeared within [RETENTION] of its first commit;
 * - [LineOutcome.UNCOMMITTED] / [LineOutcome.DROPPED]: never committed after the write, and
 *   still / no longer in the working tree.
 *
 * "Surviving" is line-hash membership across file snapshots, not positional diff alignment.
 */
internal class LineHistoryResolver(private val dataSource: DataSource, scope: CoroutineScope) {

    /**
     * Line-hash sets of a file at a commit, keyed by `sha:path` and weighed by their estimated
     * size.
     */
    val cache = AsyncCache<String, Set<Int>>(
        scope = scope,
        policy = MemoryPolicy(
            maxEntries = 100_000L,
            maxBytes = 64L shl 20,
            ttl = CACHE_TTL,
        ),
        sizeEstimator = { hashes -> 64L + 56L * hashes.size },
    )

    suspend fun resolveOutcomes(path: Path, lines: List<AgentLine>): Map<AgentLine, LineOutcome> {
        // An empty batch returns without opening a repository.
        if (lines.isEmpty()) return emptyMap()
        // One repository for the whole batch.
        val repo = runInterruptible(Dispatchers.IO) { dataSource.open(path) }
            ?: return lines.associateWith { LineOutcome.UNKNOWN }
        return repo.use {
            val tracked = runInterruptible(Dispatchers.IO) { repo.trackedPaths() }
            lines.groupBy(AgentLine::path).flatMap { (filePath, fileLines) ->
                val (entries, worktreeHashes) =
                    runInterruptible(Dispatchers.IO) { repo.loadEntriesAndHashes(filePath, path) }
                // A tracked file with no file-changing commits in the log still takes the
                // commit-based path below.
                if (entries.isEmpty() && filePath !in tracked) {
                    // Untracked file: never committed, nothing to diff against — classify by
                    // whether the agent text is still in the working tree.
                    fileLines.map { line ->
                        line to if (line.hash in worktreeHashes) LineOutcome.UNCOMMITTED
                        else LineOutcome.DROPPED
                    }
                } else {
                    // Lines classified as null were already present before the write; they are
                    // left out of the result map entirely.
                    fileLines.mapNotNull { line ->
                        classifyLine(repo, filePath, entries, worktreeHashes, line)
                            ?.let { line to it }
                    }
                }
            }.toMap()
        }
    }

    private suspend fun classifyLine(
        repo: GitRepository,
        path: String,
        entries: List<GitLogEntry>,
        worktreeHashes: Set<Int>,
        line: AgentLine,
    ): LineOutcome? {
        // Already in the last commit before the write — not an agent line at all.
        if (entries.lastOrNull { it.time < line.at }?.let { repo.loadHashes(it.sha, path) }
                ?.contains(line.hash) == true
        ) return null

        val snapshots = entries.filter { it.time >= line.at }
        // Each snapshot lookup goes through the `sha:path` cache, so the many lines of one file
        // share a single read per commit.
        val firstSurvivor = snapshots.indexOfFirst { repo.loadHashes(it.sha, path).contains(line.hash) }
        if (firstSurvivor < 0) {
            return if (line.hash in worktreeHashes) LineOutcome.UNCOMMITTED else LineOutcome.DROPPED
        }
        // Only the working tree decides KEPT, even if later commits dropped the line and it came
        // back.
        if (line.hash in worktreeHashes) return LineOutcome.KEPT
        val now = System.currentTimeMillis()
        // The search starts after the first surviving commit. If every later commit still holds
        // the line, it was removed only in the working tree, so removal is dated to now.
        val removedAt = snapshots
            .drop(firstSurvivor + 1)
            .firstOrNull { !repo.loadHashes(it.sha, path).contains(line.hash) }
            ?.time ?: now
        // The window is inclusive and counts from the first commit holding the line, not from the
        // write. For example, a line first committed on day 0 and gone by day 14 is
        // REWRITTEN_SOON, but gone by day 15 it is REWRITTEN.
        return if (removedAt - snapshots[firstSurvivor].time <= RETENTION.toMillis()) {
            LineOutcome.REWRITTEN_SOON
        } else {
            LineOutcome.REWRITTEN
        }
    }

    private suspend fun GitRepository.loadHashes(sha: String, path: String): Set<Int> =
        cache.getOrLoad("$sha:$path") {
            // A file missing at that revision gives an empty set, so every line counts as absent
            // there.
            read(GitRevision(sha, sha, sha), path)?.let(DiffLineHasher::hashLines).orEmpty()
        }

    private fun GitRepository.loadEntriesAndHashes(
        path: String,
        root: Path,
    ): Pair<List<GitLogEntry>, Set<Int>> {
        // Only commits that changed files, ordered oldest → newest regardless of the provider's
        // walk order.
        val entries = log(path, 100)
            .filter { it.files.isNotEmpty() }.sortedBy(GitLogEntry::time)
        // A file deleted from the working tree has no worktree text at all — the read failure
        // is an expected state and yields no hashes.
        val hashes = runCatching { Files.readString(root.resolve(path)) }
            .getOrNull()?.let(DiffLineHasher::hashLines).orEmpty()
        return entries to hashes
    }

    companion object {
        private val RETENTION: Duration = Duration.ofDays(14)
        private val CACHE_TTL = Duration.ofMinutes(30)
    }
}
