/*
 * Stores each commit's file changes in the git-commits disk store, one row per sha, with the
 * repository path as the namespace. The changes are encoded and decoded with FileChangeCodec.
 */
package app.dashboard

import app.HistoryStore
import com.altatix.cache.DiskPolicy
import com.altatix.git.history.GitFileChange
import java.nio.file.Path
import java.time.Duration

class GitCommitsCache(private val store: Cache) : HistoryStore {
    /**
     * Entries that fail to decode are dropped, so callers see those keys as absent.
     */
    override fun load(path: Path, keys: Collection<String>): Map<String, List<GitFileChange>> =
        store.load(path.toString(), keys).mapNotNull { (sha, bytes) ->
            FileChangeCodec.decode(bytes)?.let { sha to it }
        }.toMap()

    /**
     * The changes for several shas are written in one transaction, so a failed save stores none of
     * them.
     */
    override fun save(path: Path, changes: Map<String, List<GitFileChange>>) =
        store.save(path.toString(), changes.mapValues { (_, list) -> FileChangeCodec.encode(list) })

    companion object {
        val retention = Duration.ofDays(90)
        // Entries are kept for 90 days in the "git-commits" store.
        fun create(builder: CacheBuilder): Cache =
            builder.open("git-commits", 1, DiskPolicy(retention))
    }
}
