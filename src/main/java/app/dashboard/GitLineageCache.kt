/*
 * Keeps per-path lineage removals in a named disk cache, encoding through RemovalCodec on save and
 * decoding on load.
 */
package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.git.GitRemoval
import java.nio.file.Path
import java.time.Duration

class GitLineageCache(private val store: Cache) {

    fun loadLineage(path: Path, keys: Collection<String>): Map<String, RemovalCodec.DecodedRemovals> =
        store.load(path.toString(), keys).mapNotNull { (key, bytes) ->
            RemovalCodec.decode(bytes)?.let { key to it }
        }.toMap()

    fun saveLineage(path: Path, removals: Map<String, List<GitRemoval>?>) {
        store.save(path.toString(), removals.mapValues { (_, list) -> RemovalCodec.encode(list) })
    }

    companion object {
        val retention = Duration.ofDays(90)
        fun create(builder: CacheBuilder): Cache =
            builder.open("git-lineage", 1, DiskPolicy(retention))
    }
}
