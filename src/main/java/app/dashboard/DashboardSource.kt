/*
 * Caches one code map and rescans the tree's sources whenever the tree's revision differs from the
 * map's. The mutex serialises both the checks and the builds.
 */
package app.dashboard

import com.altatix.codemap.CodeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The code map of the open folder, built again when a repository's head moves. */
class DashboardSource(private val tree: TreeClient) {

    // One build at a time; callers arriving meanwhile get its map.
    private val lock = Mutex()

    @Volatile
    private var built: CodeMap? = null

    /** Fails with 404, as the tree does, when no folder is open. */
    suspend fun current(): CodeMap = lock.withLock {
        runInterruptible(Dispatchers.IO) {
            val revision = tree.revision()
            // The revision is read on every call. When it is unchanged, the cached map is returned
            // without scanning.
            built?.takeIf { it.revision() == revision }
                ?: CodeMap.scan(tree.sources(), revision).also { built = it }
        }
    }
}
