/*
 * Saves and loads author reviews by key and scope. With a store, reviews are written as JSON
 * bytes; without one, they are held in a map owned by this instance. create opens the store with
 * the RETENTION period.
 */
package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.Json
import com.altatix.dashboard.insight.StoredReview
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** Stored author reviews, kept in the given store, or in memory when there is none. */
class ReviewCache(private val store: Cache?) {

    private val memoryCache = ConcurrentHashMap<String, StoredReview>()

    fun load(key: String, scope: String): StoredReview? {
        // With no store, the key and scope are joined by a newline to form one map key.
        store ?: return memoryCache[key + "\n" + scope]
        val bytes = store.get(key, scope) ?: return null
        // Bytes that fail to deserialize are treated as a miss.
        return runCatching { Json.mapper.readValue(bytes, StoredReview::class.java) }.getOrNull()
    }

    fun save(key: String, scope: String, review: StoredReview) {
        if (store == null) {
            memoryCache[key + "\n" + scope] = review
        } else {
            store.put(key, scope, Json.mapper.writeValueAsBytes(review))
        }
    }

    companion object {
        /** How long stored reviews are kept. */
        val RETENTION: Duration = Duration.ofDays(90)

        fun create(builder: CacheBuilder): Cache = builder.open("author-reviews", 1, DiskPolicy(RETENTION))
    }
}
