package app

import com.altatix.git.history.GitFileChange
import java.nio.file.Path

/** The disk tier of walked histories: the file changes of each commit, keyed by sha, per repository. */
interface HistoryStore {
    /** The stored changes of those [keys] that are stored; the rest are absent. */
    fun load(path: Path, keys: Collection<String>): Map<String, List<GitFileChange>>

    fun save(path: Path, changes: Map<String, List<GitFileChange>>)

    companion object {
        /** A store that keeps nothing. */
        fun none(): HistoryStore = object : HistoryStore {
            override fun load(path: Path, keys: Collection<String>): Map<String, List<GitFileChange>> = emptyMap()

            override fun save(path: Path, changes: Map<String, List<GitFileChange>>) = Unit
        }
    }
}
