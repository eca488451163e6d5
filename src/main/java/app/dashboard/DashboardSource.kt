package app.dashboard

import com.altatix.codemap.CodeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The code map of the open folder, built again when a repository's head moves. */
class DashboardSource(private val tree: TreeClient) {

    private class Built(val key: String, val map: CodeMap)

    // One build at a time; callers arriving meanwhile get its map.
    private val lock = Mutex()

    @Volatile
    private var built: Built? = null

    suspend fun current(): CodeMap {
        val folder = tree.folder() ?: throw HttpStatusException(404, "No folder open")
        return lock.withLock {
            runInterruptible(Dispatchers.IO) {
                val revision = tree.revision()
                val key = "$folder\n$revision"
                built?.takeIf { it.key == key }?.map
                    ?: CodeMap.scan(tree.sources(), revision).also { built = Built(key, it) }
            }
        }
    }
}
