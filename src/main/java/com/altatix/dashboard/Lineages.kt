package com.altatix.dashboard

import app.dashboard.AsyncCache
import app.dashboard.Cache
import app.dashboard.CacheBuilder
import app.dashboard.DashboardBuilder
import app.dashboard.DataSource
import app.dashboard.ErrorClassifier
import app.dashboard.GitLineageCache
import app.dashboard.TaskTracker
import com.altatix.cache.MemoryPolicy
import com.altatix.git.GitRemoval
import com.altatix.git.scope.GitScope
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Sources the [GitRemoval]s for a dashboard run.
 *
 * Results are cached in memory per run key and, when a [disk] cache is given, per commit on disk,
 * so a re-run only traces commits that aren't cached yet. Chunks of missing commits are traced
 * concurrently on a CPU-bounded IO pool.
 */
internal class Lineages(
    scope: CoroutineScope,
    private val repositories: DataSource,
    disk: CacheBuilder?,
    private val notifier: TaskTracker,
) {
    private data class Key(val root: String, val head: String?, val since: Long?, val day: LocalDate)

    val diskCache: Cache? = disk?.let(GitLineageCache::create)

    // Keyed by day as well, so runs on different days don't share an entry.
    private val memoryCache = AsyncCache<Key, Map<String, List<GitRemoval>?>>(
        scope,
        MemoryPolicy(16, DefaultDashboardManager.defaultTtl),
    )

    val memoryTier: AsyncCache<*, *>
        get() = memoryCache

    private val gitCache = diskCache?.let { GitLineageCache(it) }
    /**
     * Half the cores, clamped to 1..8: 12 cores give 6 parallel traces, 2 cores give 1, 32 cores
     * give 8.
     */
    private val ioDispatcher = Dispatchers.IO.limitedParallelism((Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 8))
    private val tracedCount = AtomicInteger()

    /** Returns the removals of every commit in [builder], keyed by commit sha; null where not traceable. */
    suspend fun lineagesFor(
        scope: GitScope,
        builder: DashboardBuilder,
    ): Map<String, List<GitRemoval>?> {
        // The folders are joined in part order, so the same parts in a different order make a
        // different key.
        val key = Key(
            scope.parts.joinToString("\n") { it.folder.toString() },
            builder.history.head,
            builder.history.since,
            builder.dateOf(builder.timestamp),
        )
        return memoryCache.getOrLoad(key) {
            // Pairs each part with its commits and traces them.
            val byDir = builder.commits.groupBy { builder.dirBySha[it.sha] ?: scope.parts.first().dir }
            scope.parts
                .mapNotNull { part -> byDir[part.dir]?.let { part to it.map { commit -> commit.sha } } }
                .fold(HashMap<String, List<GitRemoval>?>()) { acc, (part, shas) ->
                    traceMissing(part.folder, shas).forEach { (sha, removals) ->
                        acc[sha] = applyPrefix(part.dir, removals)
                    }
                    acc
                }
        }
    }

    /**
     * Traces the commits [names] in the repo at [path], skipping any commit already cached on disk.
     * Each newly traced commit is saved.
     */
    private suspend fun traceMissing(
        path: Path,
        names: List<String>,
    ): Map<String, List<GitRemoval>?> {
        val cached = runInterruptible(Dispatchers.IO) {
            // A failed disk read counts as nothing cached, so every commit is traced again.
            runCatching { gitCache?.loadLineage(path, names) }.getOrNull() ?: emptyMap()
        }
        val missing = names.filterNot { cached.containsKey(it) }
        val output = if (missing.isEmpty()) {
            emptyMap()
        } else {
            val handle = notifier.begin(Work("git-lineage", "Rework history", path.toString(), Link.Git))
            try {
                val traced = coroutineScope {
                    // Each chunk of up to 16 commits opens the repository once. 40 missing commits
                    // make three tasks of 16, 16 and 8.
                    missing.chunked(16)
                        .map { chunk ->
                            async(ioDispatcher) {
                                runInterruptible {
                                    // A repository that can't be opened yields no entries, so
                                    // those commits are left out of the result rather than failing
                                    // the run.
                                    val removals = repositories.open(path)?.use { repo ->
                                        chunk.associateWith { repo.removals(it) }
                                    } ?: emptyMap()
                                    tracedCount.addAndGet(removals.size)
                                    // Cache write is best-effort: a failure here must not abort the run.
                                    runCatching { gitCache?.saveLineage(path, removals) }
                                    removals
                                }
                            }
                        }
                        .awaitAll()
                        .fold(HashMap<String, List<GitRemoval>?>()) { acc, more ->
                            acc.also { it.putAll(more) }
                        }
                }
                handle.complete("${traced.size} commits traced.")
                traced
            } catch (e: CancellationException) {
                handle.cancel()
                throw e
            } catch (e: InterruptedException) {
                handle.cancel()
                throw e
            } catch (e: Throwable) {
                handle.fail(ErrorClassifier.classify(e))
                throw e
            }
        }
        // Cached and traced keys never overlap, since only commits missing from the cache are
        // traced.
        return cached.mapValues { it.value.removals } + output
    }

    private fun applyPrefix(prefix: String, removals: List<GitRemoval>?): List<GitRemoval>? {
        // An empty prefix leaves paths as they are; prefix "a" turns "x/y.kt" into "a/x/y.kt".
        if (prefix.isEmpty()) return removals
        return removals?.map { it.copy(path = "$prefix/${it.path}") }
    }

    companion object
}
