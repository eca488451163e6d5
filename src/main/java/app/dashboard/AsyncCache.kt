/*
 * Memoises suspending loads by key in memory. getOrLoad registers a lazy Deferred under the map's
 * lock, so concurrent callers of one key share one load, which starts when the first caller awaits
 * it. The first waiter to see a load succeed weighs the value and trims the map. get, size and
 * remove only read or drop entries and never start a load.
 */
package app.dashboard

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async

/**
 * An in-memory cache that loads each key once: callers asking while a key loads wait for the same
 * load. Entries live for the policy's time to live; past [MemoryPolicy.maxEntries], or past
 * [MemoryPolicy.maxBytes] as [sizeEstimator] weighs them, the least recently used go first. A
 * failed load is not kept.
 */
class AsyncCache<K : Any, V>(
    private val scope: CoroutineScope,
    val policy: MemoryPolicy,
    private val sizeEstimator: ((V) -> Long)? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * loadedAt is taken when the entry is created, before loading starts, so the time to live
     * counts from the first request, not from completion.
     */
    private class Entry<V>(val load: Deferred<Result<V>>, val loadedAt: Long) {
        @Volatile var weight: Long = 0L
        @Volatile var done: Boolean = false
    }

    // In access order, so the eldest entry is the least recently used.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    suspend fun getOrLoad(key: K, loader: suspend () -> V): V {
        val entry = synchronized(entries) {
            entries[key]?.takeUnless { expired(it) }
                // The load runs on the cache's scope and keeps its failure as a result, so a failed
                // load never cancels the scope, and a caller that stops waiting leaves it to the others.
                ?: Entry(scope.async(start = CoroutineStart.LAZY) { runCatching { loader() } }, clock())
                    .also { entries[key] = it }
        }
        // Every waiter on a failed load gets the same error. The entry is removed only if it is
        // still the one awaited, so a newer load started after expiry is not dropped.
        val value = entry.load.await().getOrElse { error ->
            synchronized(entries) { if (entries[key] === entry) entries.remove(key) }
            throw error
        }
        // This check is done twice, so only one waiter weighs and trims. Without a sizeEstimator
        // every entry weighs 0, and only maxEntries limits the cache.
        if (!entry.done) {
            synchronized(entries) {
                if (!entry.done) {
                    entry.weight = sizeEstimator?.invoke(value) ?: 0L
                    entry.done = true
                    trim()
                }
            }
        }
        return value
    }

    /** The loaded value of [key] while it lives; null when absent, loading or expired. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun get(key: K): V? = synchronized(entries) {
        val entry = entries[key] ?: return null
        if (expired(entry)) {
            entries.remove(key)
            return null
        }
        // done is set only after a successful load, so getCompleted returns at once here.
        if (entry.done) entry.load.getCompleted().getOrNull() else null
    }

    fun remove(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    fun size(): Int = synchronized(entries) {
        entries.values.removeIf { expired(it) }
        entries.size
    }

    fun clear() {
        synchronized(entries) { entries.clear() }
    }

    /**
     * Example: with a ttl of 60 s, an entry created at t = 0 counts as expired from t = 60 000 ms
     * on.
     */
    private fun expired(entry: Entry<V>): Boolean = clock() - entry.loadedAt >= policy.ttl.toMillis()

    // Called under the lock once a load has finished and been weighed.
    private fun trim() {
        val iterator = entries.values.iterator()
        var count = entries.size.toLong()
        var bytes = entries.values.sumOf { it.weight }
        val maxBytes = policy.maxBytes ?: Long.MAX_VALUE
        while (iterator.hasNext() && (count > policy.maxEntries || bytes > maxBytes)) {
            val eldest = iterator.next()
            // Entries still loading have waiters and no weight yet, so they stay.
            if (!eldest.done) continue
            iterator.remove()
            count--
            bytes -= eldest.weight
        }
    }
}
