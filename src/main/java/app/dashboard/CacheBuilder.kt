/*
 * Turns a store name into a file under root and opens a Cache there with the policy's time to
 * live, creating root first when needed.
 */
package app.dashboard

import com.altatix.cache.DiskPolicy
import java.nio.file.Files
import java.nio.file.Path

/** Opens the disk stores kept under [root], one file a store name. */
class CacheBuilder(
    private val root: Path,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * The store called [name]. Entries written under another [version] are dropped, and entries
     * older than the policy's time to live read as absent and are removed.
     */
    fun open(name: String, version: Int, diskPolicy: DiskPolicy): Cache {
        Files.createDirectories(root)
        // "Agent logs · session facts" is kept as agent-logs-session-facts.db.
        val file = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "cache" } + ".db"
        // Names that differ only in case or punctuation share one file: "Git commits" and
        // "git-commits" both open git-commits.db, and a name with no letters or digits opens
        // cache.db.
        return Cache(name, root.resolve(file), version, diskPolicy.ttl, clock)
    }
}
