/*
 * Finds and opens a JGit repository for a folder, returning null instead of failing.
 */
package app.dashboard

import java.nio.file.Path
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/** Opens the Git repositories the dashboard reads. */
class DataSource {
    /** The repository holding [path] (the folder or one above it), or null when there is none. */
    fun open(path: Path): GitRepository? {
        val builder = FileRepositoryBuilder().findGitDir(path.toFile())
        if (builder.gitDir == null) return null
        // With setMustExist, a Git directory that is found but cannot be opened makes the build
        // fail, which reads here as null.
        val repository = runCatching { builder.setMustExist(true).build() }.getOrNull() ?: return null
        return GitRepository(repository)
    }
}
