package app.dashboard

import com.altatix.codemap.CodeMap
import com.altatix.git.GitRemoval

/**
 * The inputs shared across dashboard sections: the builder data, the code map, the repo path,
 * the per-path removal index and the two derived helpers.
 */
class DashboardContext(
    val data: DashboardBuilder,
    /** The active code map. */
    val codeMap: CodeMap,
    /** The active checkout's path. */
    val repoPath: String,
    /** Removals per path. */
    val fileHistory: Map<String, List<GitRemoval>>,
    val authorResolver: ReworkAnalyzer,
    val responseMeta: AuthorDashboard,
)
