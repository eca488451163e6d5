package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.Json
import com.altatix.dashboard.insight.StoredInsights
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache for stored AI insights, keyed by path and sub key. Uses an in-memory map when no store is
 * given; the disk store keeps entries for [retention].
 */
class InsightCache(private val store: Cache?) {
    private val cache = ConcurrentHashMap<String, StoredInsights>()

    fun get(path: String, subKey: String): StoredInsights? {
        if (store == null) {
            // Without a store, path and sub key are joined with a newline to form the map key.
            return cache[path + "\n" + subKey]
        }
        val raw = store.get(path, subKey) ?: return null
        // Stored bytes that cannot be parsed give null, the same as a miss, instead of throwing.
        return runCatching { Json.mapper.readValue(raw, StoredInsights::class.java) }
            .getOrNull()
    }

    fun put(path: String, subKey: String, value: StoredInsights) {
        if (store == null) {
            cache[path + "\n" + subKey] = value
            return
        }
        store.put(path, subKey, Json.mapper.writeValueAsBytes(value))
    }

    companion object {
        /** How long the disk store keeps entries. */
        val retention: Duration = Duration.ofDays(90)

        /**
         * Disk entries expire after retention.
         */
        fun store(cacheBuilder: CacheBuilder): Cache =
            cacheBuilder.open("author-insights", 1, DiskPolicy(retention))
    }
}
