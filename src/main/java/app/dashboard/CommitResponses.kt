package app.dashboard

import com.altatix.client.response.dashboard.AuthorCommit
import com.altatix.client.response.dashboard.AuthorCommitsResponse
import com.altatix.client.response.dashboard.CommitDetailResponse
import com.altatix.client.response.dashboard.CommitFile
import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitFileChange

/**
 * Builds the two commit-level response shapes: the one-line [AuthorCommit]
 * rows of an author's commit list and the full [CommitDetailResponse] of a
 * single commit.
 */
object CommitResponses {

    /**
     * One author's commits that pass [filter], paged by [limit] and [offset].
     * The truncated count is the number of matching commits after the page.
     */
    fun listAuthorCommits(
        author: AuthorHistory,
        limit: Int = 20,
        offset: Int = 0,
        filter: (GitCommit) -> Boolean = { true },
    ): AuthorCommitsResponse {
        val matching = author.commits.filter(filter)
        // Zero or negative limits give one-row pages, and anything over 200 is capped.
        val pageSize = limit.coerceIn(1, 200)
        // Offset counts pages, not rows: offset 3 with page size 20 starts at row 60. The product
        // is taken in Long so a huge offset cannot overflow. It is clamped to the match count so
        // subList never throws; with 45 matches that start becomes 45 and the page is empty.
        val start = (offset.coerceAtLeast(0).toLong() * pageSize)
            .coerceAtMost(matching.size.toLong()).toInt()
        val page = matching.subList(start, minOf(matching.size, start + pageSize))
        return AuthorCommitsResponse(
            coverage = author.repository.coverage,
            author = author.author,
            commits = page.map(::toAuthorCommit),
            truncatedCount = matching.size - start - page.size,
        )
    }

    /** The list-row shape of one commit. */
    fun toAuthorCommit(commit: GitCommit): AuthorCommit = AuthorCommit(
        sha = commit.sha,
        parent = commit.parents.firstOrNull(),
        subject = commit.subject,
        time = commit.time,
        added = commit.added,
        removed = commit.removed,
        fileCount = commit.files.size,
        mainline = commit.mainline,
        prNumber = parsePrNumber(commit.subject),
    )

    /** The drill-down shape: one commit with its files, churn-ordered. */
    fun toCommitDetail(
        builder: DashboardBuilder,
        commit: GitCommit,
        maxFiles: Int,
    ): CommitDetailResponse {
        // Churn-ordered, path as the tie-breaker so truncation is
        // reproducible.
        val files = commit.files
            .sortedWith(PathTieBreaker(ChurnOrder()))
        // Same clamping as the page size: at least one file, at most 2000.
        val shown = files.take(maxFiles.coerceIn(1, 2000))
        val author = builder.resolver.nameOf(commit)
        return CommitDetailResponse(
            coverage = builder.coverage,
            commit = toAuthorCommit(commit),
            alias = builder.resolver.resolveAlias(author),
            author = author,
            agent = CommitClassifier.agentName(commit),
            byAgent = CommitClassifier.isAgentCommit(commit),
            files = shown.map { CommitFile(it.pathNow, it.status, it.added, it.removed, it.binary) },
            truncatedFiles = files.size - shown.size,
        )
    }

    /**
     * The PR number from a trailing `(#1234)` marker in a subject.
     * Null when the marker is not there.
     */
    fun parsePrNumber(subject: String): Int? =
        prNumberPattern.find(subject)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Anchored at the end, so only a trailing marker counts. Nine digits at most always fit an
     * Int.
     */
    private val prNumberPattern = Regex("""\(#(\d{1,9})\)\s*$""")
}

/** Larger churn (added + removed) first. */
private class ChurnOrder : Comparator<GitFileChange> {
    /**
     * Arguments are swapped so larger churn sorts first.
     */
    override fun compare(a: GitFileChange, b: GitFileChange): Int =
        compareValues(b.added + b.removed, a.added + a.removed)
}

/** Wraps another comparator so equal keys resolve by path instead of input order. */
private class PathTieBreaker(
    private val comparator: Comparator<GitFileChange>,
) : Comparator<GitFileChange> {
    override fun compare(a: GitFileChange, b: GitFileChange): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.pathNow, b.pathNow)
    }
}
