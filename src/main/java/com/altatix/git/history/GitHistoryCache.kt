/*
 * Caches counted git histories by folder and branch, each guarded by its own mutex so concurrent
 * loads of one key read the repository once. load reuses the kept history when head and start
 * still fit; otherwise read walks the branch again. It takes file changes from the kept history,
 * then the store, and diffs only the rest, saving those back. withPathsNow then maps each path to
 * its name at the head, and eviction runs on every load and in a background loop.
 */
package com.altatix.git.history

import app.HistoryStore
import app.dashboard.DataSource
import app.dashboard.GitRepository
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk

/**
 * Keeps one counted history per folder and branch. A load reads only what the kept history
 * lacks: a moved head or an earlier start is walked again, with the file changes of commits seen
 * before taken from memory or from the [store] on disk. A history unused for [idleTimeout] is
 * dropped, and beyond [capacity] the least recently used goes first.
 */
class GitHistoryCache(
    scope: CoroutineScope,
    private val repositories: DataSource,
    private val store: HistoryStore,
    private val onProgress: (Path, Int) -> Unit = { _, _ -> },
) {
    private data class Key(val folder: String, val branch: String?)

    // history and used are volatile because evict and size read them from other threads without
    // taking lock.
    private class Entry {
        val lock = Mutex()
        @Volatile var history: GitHistory? = null
        @Volatile var used: Long = System.currentTimeMillis()
    }

    private val entries = ConcurrentHashMap<Key, Entry>()

    init {
        scope.launch {
            while (isActive) {
                // With the 30-minute timeout the loop wakes every 7.5 minutes, so an idle history
                // can outlive the timeout by up to that much.
                delay(idleTimeout().toMillis() / 4)
                evict()
            }
        }
    }

    /**
     * The history of [branch] (HEAD when null) in the repository at [folder], with the commits
     * committed at or after [since] (all when null). Null when [folder] is no repository; empty
     * when the branch has no commits.
     */
    suspend fun load(folder: Path, since: Long?, branch: String?): GitHistory? {
        val entry = entries.computeIfAbsent(Key(folder.toString(), branch)) { Entry() }
        entry.used = System.currentTimeMillis()
        evict()
        return entry.lock.withLock {
            // The JGit work blocks, so it runs on the IO dispatcher and is interrupted if the
            // caller is cancelled.
            runInterruptible(Dispatchers.IO) {
                repositories.open(folder)?.use { repository ->
                    val kept = entry.history
                    // A named branch resolves under refs/heads and no name means HEAD; a branch
                    // with no commits resolves to null.
                    val headId = repository.repository.resolve(branch?.let { Constants.R_HEADS + it } ?: Constants.HEAD)
                    // The kept history serves when the head sha is unchanged and it starts no
                    // later than asked; an empty branch matches too, with a null head on both
                    // sides.
                    val fresh = if (kept != null && kept.head == headId?.name && covers(kept.since, since)) {
                        kept
                    } else {
                        read(folder, repository, headId, branch, since, kept).also { entry.history = it }
                    }
                    // A wider kept history is cut to the asked start: with kept since 1,000 and
                    // asked 2,000, commits at 2,000 ms or later remain and since reads 2,000.
                    if (fresh.since == since) fresh
                    else fresh.copy(commits = fresh.commits.filter { since == null || it.time >= since }, since = since)
                }
            }
        }
    }

    /** Histories kept in memory. */
    fun size(): Int = entries.values.count { it.history != null }

    fun capacity(): Int = CAPACITY

    fun clear() {
        entries.clear()
    }

    // A whole history covers any request, while a bounded one covers only a bounded request no
    // earlier than its start, so since 500 needs a new read over kept 1,000.
    private fun covers(kept: Long?, wanted: Long?): Boolean = kept == null || (wanted != null && kept <= wanted)

    private fun evict() {
        val now = System.currentTimeMillis()
        entries.entries.removeIf { now - it.value.used > idleTimeout().toMillis() }
        val extra = entries.size - CAPACITY
        if (extra > 0) {
            // The least recently used go next; the two-argument remove skips an entry that was
            // replaced meanwhile.
            entries.entries.sortedBy { it.value.used }.take(extra).forEach { entries.remove(it.key, it.value) }
        }
    }

    /** Walks the branch from its head [headId] (null: no commits) down to [since], newest first. */
    private fun read(folder: Path, repository: GitRepository, headId: ObjectId?, branch: String?, since: Long?, kept: GitHistory?): GitHistory {
        headId ?: return GitHistory(emptyList(), branch, null, since)
        RevWalk(repository.repository).use { walk ->
            val head = walk.parseCommit(headId)
            // The first-parent chain from the head down to the start.
            val mainline = HashSet<String>()
            var step: RevCommit? = head
            // JGit commit times are in seconds, so they are scaled to ms before being compared
            // with since.
            while (step != null && (since == null || step.commitTime * 1000L >= since)) {
                mainline.add(step.name)
                step = step.parents.firstOrNull()?.let { walk.parseCommit(it) }
            }
            walk.sort(RevSort.COMMIT_TIME_DESC)
            walk.markStart(head)
            val revs = ArrayList<RevCommit>()
            for (commit in walk) {
                // The walk is sorted newest first by commit time, so the first commit before since
                // ends it.
                if (since != null && commit.commitTime * 1000L < since) break
                revs.add(commit)
            }
            // File changes come from the kept history, then the store, and only then from a diff.
            val known = HashMap<String, List<GitFileChange>>()
            // pathNow is reset to path because withPathsNow recomputes it over the whole new list.
            kept?.commits?.forEach { known[it.sha] = it.files.map { file -> file.copy(pathNow = file.path) } }
            val wanted = revs.filter { it.parentCount < 2 && it.name !in known }.map { it.name }
            // A failing store load counts as an empty result, and those commits are diffed
            // instead.
            if (wanted.isNotEmpty()) known.putAll(runCatching { store.load(folder, wanted) }.getOrDefault(emptyMap()))
            val computed = HashMap<String, List<GitFileChange>>()
            val commits = revs.mapIndexed { index, rev ->
                val files = if (rev.parentCount > 1) {
                    emptyList()
                } else {
                    known[rev.name] ?: repository.filesOf(rev, walk).also { computed[rev.name] = it }
                }
                if ((index + 1) % PROGRESS_STEP == 0) onProgress(folder, index + 1)
                commitOf(rev, files, rev.name in mainline)
            }
            // Only newly diffed changes are saved, and a failed save is ignored.
            if (computed.isNotEmpty()) runCatching { store.save(folder, computed) }
            onProgress(folder, commits.size)
            return GitHistory(withPathsNow(commits), branch, head.name, since)
        }
    }

    private fun commitOf(rev: RevCommit, files: List<GitFileChange>, mainline: Boolean): GitCommit {
        val footer = rev.footerLines.map { "${it.key}: ${it.value}" }
        // The lines after the subject's paragraph that are neither blank nor trailers.
        val body = rev.fullMessage.lines().dropWhile { it.isNotBlank() }.count { it.isNotBlank() }
        val author = rev.authorIdent
        // bodyLines subtracts the trailers that the body count included, floored at 0: Fix, blank,
        // Details, More, blank, Co-authored-by gives 3 minus 1, so 2.
        return GitCommit(
            sha = rev.name,
            parents = rev.parents.map { it.name },
            subject = rev.shortMessage,
            footer = footer,
            bodyLines = (body - footer.size).coerceAtLeast(0),
            author = author.name,
            email = author.emailAddress,
            time = rev.commitTime * 1000L,
            authored = author.whenAsInstant.toEpochMilli(),
            offsetMinutes = author.zoneOffset.totalSeconds / 60,
            files = files,
            mainline = mainline,
        )
    }

    /** Sets each file's path at the head, following the renames of later commits. */
    private fun withPathsNow(commits: List<GitCommit>): List<GitCommit> {
        val renamedTo = HashMap<String, String>()
        return commits.map { commit ->
            if (commit.files.isEmpty()) return@map commit
            // Commits run newest first, so a later rename is already in renamedTo when an older
            // commit touching the old path is reached.
            val files = commit.files.map { file ->
                val now = renamedTo[file.path] ?: file.path
                // Renames chain: with b.kt to c.kt newer and a.kt to b.kt older, a.kt maps to
                // c.kt, because now was already resolved through b.kt.
                if (file.status == "renamed" && file.oldPath != null) renamedTo[file.oldPath] = now
                if (now == file.pathNow) file else file.copy(pathNow = now)
            }
            commit.copy(files = files)
        }
    }

    companion object {
        private const val CAPACITY = 16
        private const val PROGRESS_STEP = 500

        /** How long an unused history is kept. */
        fun idleTimeout(): Duration = Duration.ofMinutes(30)
    }
}
