package app.dashboard

import com.altatix.codemap.CodeMap
import com.altatix.git.GitRemoval

/**
 * The inputs shared across dashboard sections: the builder data, the code map, the code map's key,
 * the per-commit removal index and the two derived helpers.
 */
class DashboardContext(
    val data: DashboardBuilder,
    /** The active code map. */
    val codeMap: CodeMap,
    /** The code map's cache key: its revision and identity. */
    val codeMapKey: String,
    /** Removals per commit sha; null where a commit could not be traced. */
    val removals: Map<String, List<GitRemoval>?>,
    val rework: ReworkAnalyzer,
    val scores: AuthorDashboard,
)
