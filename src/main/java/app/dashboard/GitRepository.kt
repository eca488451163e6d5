/*
 * Reads one JGit repository through a single object reader that the diff formatter, the revision
 * walks and the tree walks all share. branches, trunk, head and revision answer from refs and
 * config. read, changes, filesOf, removals and log walk commits and trees. changes and filesOf
 * turn each diff entry into counts of added and removed lines, and removals blames the parent for
 * the lines a commit deleted. Several lookups turn a missing object or a failed read into null or
 * an empty result.
 */
package app.dashboard

import com.altatix.git.GitLogEntry
import com.altatix.git.GitRemoval
import com.altatix.git.GitRevision
import com.altatix.git.GitUser
import com.altatix.git.history.GitFileChange
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.blame.BlameGenerator
import org.eclipse.jgit.blame.BlameResult
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.patch.FileHeader
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.PathFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * One open Git repository, read only: branches, revisions, files at a revision, counted changes
 * with rename detection and the lines a commit removed. Close it after use.
 */
class GitRepository internal constructor(internal val repository: Repository) : AutoCloseable {

    /** A changed stretch of lines: [baseLines] lines at [baseStart] became [headLines] lines at [headStart], 1-based. */
    data class LineEdit(val baseStart: Int, val baseLines: Int, val headStart: Int, val headLines: Int)

    private val reader = repository.newObjectReader()

    /**
     * With DisabledOutputStream, scan and toFileHeader compute diffs without writing patch text.
     * Rename detection makes a deleted file and an added file of similar content come back as one
     * RENAME entry.
     */
    private val formatter = DiffFormatter(DisabledOutputStream.INSTANCE).apply {
        setReader(reader, repository.config)
        setDiffAlgorithm(HistogramDiff())
        setDetectRenames(true)
    }

    /** The local branches, by name. */
    fun branches(): List<String> =
        repository.refDatabase.getRefsByPrefix(Constants.R_HEADS)
            .map { it.name.removePrefix(Constants.R_HEADS) }
            .sorted()

    /**
     * The main line: the branch origin's HEAD points at, else the configured default, main or
     * master, else the only branch. Null when none of them is a local branch.
     */
    fun trunk(): String? {
        val branches = branches()
        // Only a symbolic origin/HEAD counts. The remote prefix is stripped from its target so the
        // name can match a local branch.
        val remoteHead = repository.exactRef("refs/remotes/origin/HEAD")
            ?.takeIf { it.isSymbolic }?.target?.name?.removePrefix("refs/remotes/origin/")
        val configured = repository.config.getString("init", null, "defaultBranch")
        // Example: with branches feature and master, and no remote head or defaultBranch, the
        // result is master. With only branches a and b, no candidate matches and the result is
        // null.
        return listOfNotNull(remoteHead, configured, "main", "master").firstOrNull { it in branches }
            ?: branches.singleOrNull()
    }

    /** The checked-out branch, or null when HEAD is detached. */
    fun currentBranch(): String? =
        repository.fullBranch?.takeIf { it.startsWith(Constants.R_HEADS) }?.removePrefix(Constants.R_HEADS)

    /** The commit HEAD points at, or null in a repository without commits. */
    fun head(): GitRevision? {
        val id = repository.resolve(Constants.HEAD) ?: return null
        // The label is the branch name, or the sha when HEAD is detached.
        return GitRevision(Constants.HEAD, id.name, currentBranch() ?: id.name)
    }

    /** The commit [rev] (a branch, tag, sha or expression) names, or null when it names none. */
    fun revision(rev: String): GitRevision? {
        // ^{commit} peels an annotated tag to its commit. An expression that names a tree or blob,
        // or fails to parse, gives null.
        val id = runCatching { repository.resolve("$rev^{commit}") }.getOrNull() ?: return null
        return GitRevision(rev, id.name, rev)
    }

    /** The text of [path] at [rev]; null when absent, binary or larger than [MAX_READ] bytes. */
    fun read(rev: GitRevision, path: String): String? {
        val commit = runCatching { RevWalk(reader).use { it.parseCommit(repository.resolve(rev.sha)) } }.getOrNull() ?: return null
        val walk = TreeWalk.forPath(reader, path, commit.tree) ?: return null
        walk.use {
            // A path that names a directory or a submodule is not a blob, so it reads as null.
            if (walk.getFileMode(0).objectType != Constants.OBJ_BLOB) return null
            val loader = reader.open(walk.getObjectId(0))
            // The size is checked before getCachedBytes reads anything, so larger blobs are
            // refused without loading. MAX_READ is 4 shl 20 = 4 194 304 bytes.
            if (loader.size > MAX_READ) return null
            val bytes = loader.getCachedBytes(MAX_READ)
            if (RawText.isBinary(bytes)) return null
            return String(bytes, Charsets.UTF_8)
        }
    }

    /** The files changed from [from] to [to], renames detected. */
    fun changes(from: GitRevision, to: GitRevision): List<GitFileChange> {
        RevWalk(reader).use { walk ->
            val base = walk.parseCommit(repository.resolve(from.sha))
            val head = walk.parseCommit(repository.resolve(to.sha))
            // The two trees are compared directly, not through a merge base.
            return formatter.scan(base.tree, head.tree).map(::counted)
        }
    }

    /** The files [commit] changed against its first parent (all of them for a root commit). */
    internal fun filesOf(commit: RevCommit, walk: RevWalk): List<GitFileChange> {
        val parent = commit.parents.firstOrNull()?.let { walk.parseCommit(it) }
        // Only the first parent counts, so a merge commit is diffed against that one parent alone.
        return formatter.scan(treeOf(parent), treeOf(commit)).map(::counted)
    }

    /**
     * The lines commit [sha] removed, each attributed to the commit that wrote it by blaming the
     * first parent. Empty for a root commit; null when the commit or its parent cannot be read.
     */
    fun removals(sha: String): List<GitRemoval>? = runCatching {
        RevWalk(reader).use { walk ->
            val commit = walk.parseCommit(repository.resolve(sha) ?: return null)
            val parent = commit.parents.firstOrNull()?.let { walk.parseCommit(it) } ?: return emptyList()
            val out = ArrayList<GitRemoval>()
            for (entry in formatter.scan(parent.tree, commit.tree)) {
                // Added files remove nothing, and non-unified (binary) patches have no line edits,
                // so both are skipped.
                if (entry.changeType == DiffEntry.ChangeType.ADD) continue
                val header = formatter.toFileHeader(entry)
                if (header.patchType != FileHeader.PatchType.UNIFIED) continue
                // Edits with lengthA > 0 delete or replace lines of the parent; pure insertions
                // are dropped.
                val edits = header.toEditList().filter { it.lengthA > 0 }
                if (edits.isEmpty()) continue
                val generator = BlameGenerator(repository, entry.oldPath)
                try {
                    generator.setDiffAlgorithm(HistogramDiff())
                    generator.setFollowFileRenames(true)
                    // Blame starts at the parent, the version that still holds the removed lines,
                    // and follows renames back through history.
                    generator.push(null, parent)
                    val blame = BlameResult.create(generator) ?: continue
                    val byOrigin = LinkedHashMap<String, Int>()
                    for (edit in edits) {
                        blame.computeRange(edit.beginA, edit.endA)
                        for (line in edit.beginA until edit.endA) {
                            blame.getSourceCommit(line)?.let { byOrigin.merge(it.name, 1, Int::plus) }
                        }
                    }
                    // A deleted file is reported under its old path, a renamed one under its new
                    // path.
                    val path = if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath
                    byOrigin.forEach { (origin, lines) -> out.add(GitRemoval(path, origin, lines)) }
                } finally {
                    // The generator is closed in finally, so it is released on continue and on
                    // failure alike.
                    generator.close()
                }
            }
            out
        }
    }.getOrNull()

    /** The newest [limit] commits that changed [path], newest first, each with its changed paths under [path]. */
    fun log(path: String, limit: Int): List<GitLogEntry> {
        // The log starts from HEAD, so a repository without commits lists none.
        if (repository.resolve(Constants.HEAD) == null) return emptyList()
        val commits = Git(repository).log().addPath(path).setMaxCount(limit).call().toList()
        // A separate formatter carries the path filter, so the shared one stays unfiltered. It has
        // no rename detection, so a file renamed within path lists both its old and its new path.
        DiffFormatter(DisabledOutputStream.INSTANCE).use { paths ->
            paths.setReader(reader, repository.config)
            paths.pathFilter = PathFilter.create(path)
            RevWalk(reader).use { walk ->
                return commits.map { commit ->
                    // Parsed anew, so the parents are the real ones and not those the path filter rewrote.
                    val own = walk.parseCommit(commit)
                    val parent = own.parents.firstOrNull()?.let { walk.parseCommit(it) }
                    val files = paths.scan(treeOf(parent), treeOf(own))
                        .map { if (it.changeType == DiffEntry.ChangeType.DELETE) it.oldPath else it.newPath }
                    // commitTime is an Int count of seconds. Multiplying by 1000L gives
                    // milliseconds as a Long, so 1 700 000 000 becomes 1 700 000 000 000 without
                    // overflow.
                    GitLogEntry(commit.name, commit.commitTime * 1000L, files)
                }
            }
        }
    }

    /** The paths in the index. */
    fun trackedPaths(): Set<String> {
        val index = repository.readDirCache()
        // A path with several conflict stages in the index appears once, because the entries go
        // into a set.
        return (0 until index.entryCount).mapTo(HashSet()) { index.getEntry(it).pathString }
    }

    /** The URL of the remote `origin`, or null. */
    fun remoteUrl(): String? = repository.config.getString("remote", "origin", "url")

    /** The configured user, or null when no email is set. */
    fun user(): GitUser? {
        // A blank email counts as no user; the name may be null.
        val email = repository.config.getString("user", null, "email")?.takeIf { it.isNotBlank() } ?: return null
        return GitUser(email, repository.config.getString("user", null, "name"))
    }

    override fun close() {
        // The formatter reads through reader, so it is closed first, and the repository last.
        formatter.close()
        reader.close()
        repository.close()
    }

    /**
     * Null stands for a root commit's missing parent: the empty tree makes every file read as
     * added.
     */
    private fun treeOf(commit: RevCommit?): AbstractTreeIterator =
        if (commit == null) EmptyTreeIterator() else CanonicalTreeParser(null, reader, commit.tree)

    /** Counts the lines of one diff entry; a binary file counts none. */
    private fun counted(entry: DiffEntry): GitFileChange {
        val header = formatter.toFileHeader(entry)
        val binary = header.patchType != FileHeader.PatchType.UNIFIED
        var added = 0
        var removed = 0
        // Submodule entries (GITLINK) and binary files keep 0 added and 0 removed. Example: one
        // edit that replaces 3 lines with 5 adds 5 and removes 3.
        if (!binary && entry.newMode != FileMode.GITLINK && entry.oldMode != FileMode.GITLINK) {
            for (edit in header.toEditList()) {
                added += edit.lengthB
                removed += edit.lengthA
            }
        }
        val status = when (entry.changeType) {
            DiffEntry.ChangeType.ADD -> "added"
            DiffEntry.ChangeType.MODIFY -> "modified"
            DiffEntry.ChangeType.DELETE -> "deleted"
            DiffEntry.ChangeType.RENAME -> "renamed"
            DiffEntry.ChangeType.COPY -> "copied"
        }
        val path = if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath
        // oldPath is kept only for renames and copies; other changes report null.
        val oldPath = entry.oldPath.takeIf {
            entry.changeType == DiffEntry.ChangeType.RENAME || entry.changeType == DiffEntry.ChangeType.COPY
        }
        return GitFileChange(path, oldPath, status, added, removed, binary)
    }

    /**
     * lineEdits turns JGit's zero-based edits into 1-based ones. Example: the lines a, b, c
     * becoming a, c give one edit at zero-based index 1 that removes one line, so LineEdit(2, 1,
     * 2, 0).
     */
    companion object {
        private const val MAX_READ = 4 shl 20

        /** The line edits that turn [before] into [after] (histogram diff). */
        fun lineEdits(before: String, after: String): List<LineEdit> =
            HistogramDiff().diff(RawTextComparator.DEFAULT, RawText(before.toByteArray()), RawText(after.toByteArray()))
                .map { LineEdit(it.beginA + 1, it.lengthA, it.beginB + 1, it.lengthB) }
    }
}
