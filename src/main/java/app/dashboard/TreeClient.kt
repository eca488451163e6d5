/*
 * Lists and reads the files of an optional folder. When GitScopeIndex gives the folder a scope,
 * sources collects the tracked paths of each repository part, prefixed with the part's dir;
 * otherwise it walks the folder on disk. fetchTree sorts and caps that map's keys, readFile maps a
 * listed path back to its part's folder, and revision joins the parts' head commits. Every call
 * needs a folder and answers 404 without one.
 */
package app.dashboard

import app.GitScopeIndex
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * The files of the open folder: the tracked files of its repositories, with each repository's
 * files under its dir, or every file below it (`.git` aside) when it holds none.
 */
class TreeClient(private val folder: Path?, private val scopes: GitScopeIndex = GitScopeIndex()) {
    private val repositories = DataSource()

    /** A listing of the folder's files, cut at [MAX_FILES] when [truncated]. */
    class FileTree(val files: List<String>, val truncated: Boolean)

    fun folder(): Path? = folder

    /** The folder's files in path order. */
    fun fetchTree(): FileTree {
        val all = sources().keys.sorted()
        // 12,000 files gives the first 10,000 in sorted order with truncated true. Exactly 10,000
        // files gives them all with truncated false.
        return FileTree(all.take(MAX_FILES), all.size > MAX_FILES)
    }

    /** The bytes of the file at [name], a path as the listing gives it. */
    fun readFile(name: String): ByteArray {
        val root = requireFolder()
        val part = scopes.scopeOf(root)?.partOf(name)
        val base = part?.folder ?: root
        // The path "lib/src/A.kt" in a part with dir "lib" is read as "src/A.kt" under that part's
        // folder. With an empty dir, or no part, the path is read as given under its base.
        val relative = if (part == null || part.dir.isEmpty()) name else name.removePrefix(part.dir + "/")
        return Files.readAllBytes(base.resolve(relative))
    }

    /** Each path in the open folder with the file that holds it. */
    internal fun sources(): Map<String, Path> {
        val root = requireFolder()
        // Without a scope the listing is every regular file on disk, untracked files included.
        val scope = scopes.scopeOf(root) ?: return walk(root)
        val sources = HashMap<String, Path>()
        for (part in scope.parts) {
            // A part whose repository does not open is skipped, and its files are left out of the
            // listing. use closes the opened repository once its paths are read.
            val tracked = repositories.open(part.folder)?.use { it.trackedPaths() } ?: continue
            for (path in tracked) {
                // If two parts list the same path, the later part's file is kept.
                sources[if (part.dir.isEmpty()) path else "${part.dir}/$path"] = part.folder.resolve(path)
            }
        }
        return sources
    }

    /** The head commit of each repository, joined by ","; "" when the folder holds none. */
    internal fun revision(): String {
        // Gives one entry per part, in part order, and an empty entry for a part that does not
        // open or has no head. Two parts where only the second has a head give ",<sha>".
        val scope = scopes.scopeOf(requireFolder()) ?: return ""
        return scope.parts.joinToString(",") { part ->
            repositories.open(part.folder)?.use { it.head()?.sha }.orEmpty()
        }
    }

    private fun requireFolder(): Path = folder ?: throw HttpStatusException(404, "No folder open")

    /**
     * Any path with a ".git" segment below the root is left out. Keys join segments with "/"
     * whatever the platform separator.
     */
    private fun walk(root: Path): Map<String, Path> = Files.walk(root).use { stream ->
        stream.filter { Files.isRegularFile(it) && root.relativize(it).none { part -> part.name == ".git" } }
            .toList()
            .associateBy { root.relativize(it).joinToString("/") }
    }

    companion object {
        /** Most files a listing holds. */
        const val MAX_FILES = 10_000
    }
}
