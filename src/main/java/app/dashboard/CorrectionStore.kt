/*
 * Reads and writes a boolean verdict map per key, either as JSON bytes under the cache entry
 * "verdicts" or in a concurrent map. Each save merges into what is already stored, so callers can
 * pass only the changed ids.
 */
package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.Json
import tools.jackson.core.type.TypeReference
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

// Verdict maps (id → corrected?) per key, persisted in the cache when one is
// given, otherwise kept in memory.
class CorrectionStore(private val store: Cache?) {

    private val memoryVerdicts = ConcurrentHashMap<String, Map<String, Boolean>>()

    fun loadVerdicts(key: String): Map<String, Boolean> {
        if (store == null) return memoryVerdicts[key] ?: emptyMap()
        val bytes = store.get(key, "verdicts") ?: return emptyMap()
        // A cached entry that fails to parse counts as empty, the same as a missing one.
        return runCatching { Json.mapper.readValue(bytes, verdictMapType) }
            .getOrNull() ?: emptyMap()
    }

    @Synchronized
    fun saveVerdicts(key: String, verdicts: Map<String, Boolean>) {
        // Later entries win in map plus, so {a=false} saved with {a=true, b=false} gives {a=true,
        // b=false}; @Synchronized keeps concurrent saves on this instance from losing each other's
        // merges.
        val merged = loadVerdicts(key) + verdicts
        if (store == null) {
            memoryVerdicts[key] = merged
        } else {
            val bytes = Json.mapper.writeValueAsBytes(merged)
            store.put(key, "verdicts", bytes)
        }
    }

    private class VerdictMapType : TypeReference<Map<String, Boolean>>()

    companion object Factory {
        private val verdictMapType = VerdictMapType()

        fun create(builder: CacheBuilder): Cache =
            builder.open("Agent logs · corrections read", 1, DiskPolicy(Duration.ofDays(90)))
    }
}
