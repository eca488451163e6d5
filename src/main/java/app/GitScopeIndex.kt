package app

import com.altatix.git.scope.GitScope
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * Finds the repositories of an open folder: the folder itself when it is a repository's root,
 * else the repositories below it, else the repository the folder lies in. A folder's answer is
 * kept for [REFRESH_MS] before it is looked up again.
 */
class GitScopeIndex {
    private class Found(val scope: GitScope?, val at: Long)

    private val byFolder = ConcurrentHashMap<Path, Found>()

    /** The scope of [folder], or null when it holds no repository. Touches the file system. */
    fun scopeOf(folder: Path): GitScope? {
        val root = runCatching { folder.toRealPath() }.getOrNull() ?: return null
        val now = System.currentTimeMillis()
        byFolder[root]?.takeIf { now - it.at < REFRESH_MS }?.let { return it.scope }
        val scope = find(root)
        byFolder[root] = Found(scope, now)
        return scope
    }

    private fun find(root: Path): GitScope? {
        if (isRepository(root)) return GitScope(listOf(GitScope.Part(root, "")), all = false)
        val below = ArrayList<Path>()
        collect(root, 1, below)
        if (below.isNotEmpty()) {
            val parts = below.sorted().map { GitScope.Part(it.toRealPath(), root.relativize(it).joinToString("/")) }
            return GitScope(parts, all = true)
        }
        // A folder inside a work tree counts that repository.
        val workTree = FileRepositoryBuilder().findGitDir(root.toFile()).gitDir
            ?.let { runCatching { FileRepositoryBuilder().setGitDir(it).build().use { r -> r.workTree.toPath() } }.getOrNull() }
            ?: return null
        return GitScope(listOf(GitScope.Part(workTree.toRealPath(), "")), all = false)
    }

    /** Adds the repository roots under [dir], not descending into a repository or hidden folders. */
    private fun collect(dir: Path, depth: Int, out: MutableList<Path>) {
        if (depth > MAX_DEPTH) return
        val children = runCatching { Files.list(dir).use { stream -> stream.toList() } }.getOrNull() ?: return
        for (child in children) {
            if (!child.isDirectory() || child.name.startsWith(".") || child.name in SKIPPED) continue
            if (isRepository(child)) out.add(child) else collect(child, depth + 1, out)
        }
    }

    private fun isRepository(dir: Path): Boolean = Files.exists(dir.resolve(".git"))

    companion object {
        private const val REFRESH_MS = 30_000L
        private const val MAX_DEPTH = 4
        private val SKIPPED = setOf("node_modules", "build", "target", "out", "dist", "vendor")
    }
}
