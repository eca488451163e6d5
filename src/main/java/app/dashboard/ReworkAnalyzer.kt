package app.dashboard

import com.altatix.client.response.dashboard.AuthorReworkResponse
import com.altatix.client.response.dashboard.ReworkedCommit
import com.altatix.codemap.CodeMap
import com.altatix.git.GitRemoval
import com.altatix.git.history.GitCommit

class ReworkAnalyzer(
    private val history: CodebaseHistory,
    private val removalsBySha: Map<String, List<GitRemoval>?>,
    codeMap: CodeMap,
) {
    private val pathNormalizer = CodeMapIndex.obtain(codeMap)
    private val commitsBySha =
        history.commits.associateBy { it.sha }
    private val authorStats = HashMap<String, AuthorStats>()
    val fileStats = HashMap<String, FileStats>()

    /** Per-commit AI label from [CommitClassifier];
     *  also used to split each author's rework by which wave it hits. */
    val labelsBySha = HashMap<String, String>()

    var totalAdded = 0L
        private set

    var totalRemoved = 0L
        private set

    private var commitsWithRemovals = 0
    private var commitsMissingRemovals = 0

    init {
        // Coverage counters: commits with removal data, and commits whose
        // removal data is present as a key but missing.
        commitsWithRemovals = history.commits
            .count { removalsBySha[it.sha] != null }
        // This counts only keys that are present but null. Commits with no key at all fall into
        // neither counter.
        commitsMissingRemovals = history.commits
            .count { removalsBySha.containsKey(it.sha) && removalsBySha[it.sha] == null }

        // 1) who wrote what — aggregated by the resolved author key
        val revertedSubjects = HashSet<String>()
        for (commit in history.commits) {
            val key = history.resolver.nameOf(commit)
            val stats = authorStats.computeIfAbsent(key) { AuthorStats() }
            val written = commit.added
            val fileCategories = commit.files
                .map { pathNormalizer.categoryOf(it.pathNow) }
                .toHashSet()
            val isCodeCommit = "code" in fileCategories
            // A commit counts as a test commit only if it also touches code. This keeps
            // aiTestCommits at or below aiCodeCommits.
            val isTestCommit = isCodeCommit && "test" in fileCategories
            val agent = CommitClassifier.agentName(commit)

            stats.commits++
            stats.written += written
            // The running totals are Long so they don't overflow. They are capped back to Int only
            // when the percentage is computed.
            totalAdded += written.toLong()
            // The size threshold counts added plus removed lines. A commit with 300 added and 100
            // removed is still small.
            if (written + commit.removed <= 400) stats.smallCommits++
            if (CommitClassifier.isMeaningfulMessage(commit.subject)) stats.keywordCommits++
            if (CommitClassifier.isFixCommit(commit)) stats.fixCommits++

            // A revert names the subject it undoes; a commit with that subject counts as reverted.
            // Revert commits themselves are never counted as reverted.
            CommitClassifier.revertedSubject(commit)?.let { revertedSubjects.add(it) }
            // A revert is only matched if it comes earlier in history.commits than the commit it
            // undoes, so this depends on the list order. Each recorded subject is consumed once,
            // so two commits sharing that subject count as one reverted.
            if (commit.subject in revertedSubjects &&
                CommitClassifier.revertedSubject(commit) == null) {
                stats.reverted++
                revertedSubjects.remove(commit.subject) // count only one commit per revert
            }

            if (agent != null) {
                labelsBySha[commit.sha] = agent
                stats.labels += agent
                stats.aiCommits++
                stats.aiAdded += written
                if (isCodeCommit) stats.aiCodeCommits++
                if (isTestCommit) stats.aiTestCommits++
            } else {
                stats.humanWritten += written
                if (isCodeCommit) stats.humanCodeCommits++
                if (isTestCommit) stats.humanTestCommits++
            }
        }

        // 2) for every recent change: who caused it, and how fast was it hit
        for (commit in history.commits) {
            // A null or absent entry means no removal data. Such a commit credits no rework to
            // anyone.
            val removals = removalsBySha[commit.sha] ?: continue
            val removerKey = history.resolver.nameOf(commit)
            val removerIsFix = CommitClassifier.isFixCommit(commit)
            for (removal in removals) {
                // These lines were written by a commit outside the loaded history, so they count
                // toward nobody's rework or totals.
                val original = commitsBySha[removal.origin] ?: continue // origin outside window
                val authorKey = history.resolver.nameOf(original)
                // getValue cannot fail here. Pass 1 created an AuthorStats for the key of every
                // commit in history, and original comes from that same list. This pass must stay
                // after pass 1.
                val author = authorStats.getValue(authorKey)

                // Commit times are in milliseconds, and 86,400,000 ms is one day. Integer division
                // rounds down, so a 36-hour gap counts as 1 day. A remover that is timestamped
                // before the original would give a negative age, so it is clamped to 0.
                val ageDays = ((commit.time - original.time) / 86_400_000L).coerceAtLeast(0)

                author.reworked += removal.lines
                totalRemoved += removal.lines.toLong()
                if (removerKey == authorKey) author.bySelf += removal.lines
                else author.byOthers += removal.lines
                if (ageDays <= 7) author.within7 += removal.lines
                if (ageDays <= 30) author.within30 += removal.lines
                // A fix commit takes precedence, so nonFixWithin30 never includes lines removed by
                // a fix, even within 30 days.
                when {
                    removerIsFix -> author.fixed += removal.lines
                    ageDays <= 30 -> author.nonFixWithin30 += removal.lines
                }
                // labelsBySha is complete only because pass 1 ran over all commits first. A lookup
                // made during pass 1 would miss later commits.
                if (original.sha in labelsBySha) author.aiReworked += removal.lines
                else author.humanReworked += removal.lines

                // per-commit stats for the commit that wrote these lines
                val file = fileStats.computeIfAbsent(original.sha) { FileStats() }
                file.reworked += removal.lines
                if (removerKey != authorKey) file.byOthers += removal.lines
                if (removerIsFix) file.fixed += removal.lines
                // The first removal seeds the minimum with its own age.
                file.minAgeDays = minOf(file.minAgeDays ?: ageDays, ageDays)

                // credit the remover with reworking lines someone else wrote
                if (removerKey != authorKey) {
                    // The remover is a commit from history.commits, so pass 1 already registered
                    // its key.
                    val removerStats = authorStats.getValue(removerKey)
                    removerStats.reworksOthers += removal.lines
                    if (removerIsFix) removerStats.fixesOthers += removal.lines
                }
            }
        }
    }

    /** Stats for an author key (see [CodebaseHistory.resolver]), empty if
     *  they authored nothing codebase-visible in the loaded window. */
    fun getAuthorStats(key: String): AuthorStats = authorStats[key] ?: AuthorStats()

    /** Share of everything recently added that has since been removed or rewritten */
    fun getOverallReworkRate(): Int =
        OwnershipCalculator.percent(
            totalRemoved.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            totalAdded.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        )

    /** The rework projection of one commit, from the precomputed per-commit stats. */
    fun toReworkedCommit(commit: GitCommit): ReworkedCommit {
        val file = fileStats[commit.sha]
        // Several removals can hit the same lines, so the sum may exceed what the commit added.
        // The cap keeps reworkPercent at 100 or below. For example, 60 removed from 50 added gives
        // 50 reworked.
        val reworked = (file?.reworked ?: 0).coerceAtMost(commit.added)
        return ReworkedCommit(
            sha = commit.sha,
            parent = commit.parents.firstOrNull(),
            subject = commit.subject,
            time = commit.time,
            added = commit.added,
            reworked = reworked,
            byOthers = file?.byOthers ?: 0,
            fixed = file?.fixed ?: 0,
            share = OwnershipCalculator.percent(reworked, commit.added),
            firstAfterDays = file?.minAgeDays?.toInt(),
            ai = labelsBySha[commit.sha],
        )
    }

    /** The author's commits that were reworked, sorted by rework volume descending,
     *  then newest first, then by sha */
    fun getReworkedCommits(author: AuthorHistory): List<ReworkedCommit> {
        return author.commits
            .filter { (fileStats[it.sha]?.reworked ?: 0) > 0 }
            .map { toReworkedCommit(it) }
            .sortedWith(ReworkedDescComparator().thenComparing(TimeTieBreaker()).thenComparing(ShaTieBreaker()))
    }

    /**
     * Larger reworked sorts first. TimeTieBreaker and ShaTieBreaker then make the order fully
     * deterministic.
     */
    private class ReworkedDescComparator : Comparator<ReworkedCommit> {
        override fun compare(a: ReworkedCommit, b: ReworkedCommit): Int = b.reworked.compareTo(a.reworked)
    }

    /**
     * Newer time sorts first.
     */
    private class TimeTieBreaker : Comparator<ReworkedCommit> {
        override fun compare(a: ReworkedCommit, b: ReworkedCommit): Int = b.time.compareTo(a.time)
    }

    /**
     * Sha ascending is the final tie-break.
     */
    private class ShaTieBreaker : Comparator<ReworkedCommit> {
        override fun compare(a: ReworkedCommit, b: ReworkedCommit): Int = a.sha.compareTo(b.sha)
    }

    /**
     * Builds the full dashboard response for an author
     *
     * @param author the author's commit history
     * @param limit max reworked commits to include (most reworked first)
     */
    fun buildAuthorResponse(
        author: AuthorHistory,
        limit: Int = 10,
    ): AuthorReworkResponse {
        // The author id must equal the resolver key. If it doesn't, this falls back to empty stats
        // and every count is 0.
        val stats = getAuthorStats(author.author.id)
        val all = getReworkedCommits(author)
        // The limit is clamped to 1..100, so a limit of 0 still returns one commit.
        // moreCommitsCount reports what was cut off.
        val reworkedCommits = all.take(limit.coerceIn(1, 100))

        // The AI and human rates are null unless the author has AI commits, so there is something
        // to compare. Written and reworked totals are capped so the rate stays at 100 or below.
        return AuthorReworkResponse(
            coverage = history.coverage,
            author = author.author,
            written = stats.written,
            reworked = stats.reworked.coerceAtMost(stats.written),
            reworkedShare = OwnershipCalculator.percent(stats.reworked.coerceAtMost(stats.written), stats.written),
            bySelf = stats.bySelf,
            byOthers = stats.byOthers,
            within7 = stats.within7,
            within30 = stats.within30,
            fixed = stats.fixed,
            teamReworkedShare = getOverallReworkRate(),
            reworksOthers = stats.reworksOthers,
            fixesOthers = stats.fixesOthers,
            reworkedCommits = reworkedCommits,
            moreCommitsCount = all.size - reworkedCommits.size,
            fixCommits = stats.fixCommits,
            reverted = stats.reverted,
            aiCommits = stats.aiCommits,
            aiShare = OwnershipCalculator.percent(stats.aiCommits, stats.commits),
            aiTools = stats.labels.toList(),
            // per-wave rates, null when there is nothing to compare
            aiReworkedShare = if (stats.aiCommits > 0 && stats.aiAdded > 0)
                cappedPercent(stats.aiReworked, stats.aiAdded) else null,
            otherReworkedShare = if (stats.aiCommits > 0 && stats.humanWritten > 0)
                cappedPercent(stats.humanReworked, stats.humanWritten) else null,
            aiWithTests = if (stats.aiCodeCommits > 0)
                OwnershipCalculator.percent(stats.aiTestCommits, stats.aiCodeCommits) else null,
            otherWithTests = if (stats.aiCommits > 0 && stats.humanCodeCommits > 0)
                OwnershipCalculator.percent(stats.humanTestCommits, stats.humanCodeCommits) else null,
            traced = commitsWithRemovals,
            skipped = commitsMissingRemovals,
        )
    }

    /** Percent of [part] in [whole], with [part] capped at [whole]. */
    private fun cappedPercent(part: Int, whole: Int): Int =
        OwnershipCalculator.percent(part.coerceAtMost(whole), whole)

    /**
     * Per-author counts: lines written, and how and by whom they were reworked
     */
    class AuthorStats {
        var commits = 0                  // commits they authored
        var written = 0                  // lines they added recently
        var reworked = 0                 // ...and how many were deleted/rewritten
        var bySelf = 0                   // ...rewritten by the author themselves
        var byOthers = 0                 // ...rewritten by someone else
        var within7 = 0
        var within30 = 0
        var nonFixWithin30 = 0           // ...rewritten within 30 days, not by a "fix" commit
        var fixed = 0             // ...whose rewrite came in a "fix" commit
        var reworksOthers = 0            // lines they deleted/rewrote that others wrote
        var fixesOthers = 0              // ...that came in a "fix" commit
        var fixCommits = 0               // how many of their commits are "fix" commits
        var reverted = 0                 // their commits that someone had to undo

        // --- AI everywhere: each wave vs each rework, same author ---
        var aiCommits = 0
        var aiAdded = 0       // lines written in AI-assisted commits
        var aiReworked = 0    // ...and reworked
        var aiCodeCommits = 0  // AI-assisted commits touching production code
        var aiTestCommits = 0  // ...that also touch tests
        var humanWritten = 0   // lines written in hand-written commits
        var humanReworked = 0
        var humanCodeCommits = 0
        var humanTestCommits = 0
        var smallCommits = 0    // commits with diff <= 400 lines
        var keywordCommits = 0  // commits with a meaningful subject
        val labels = LinkedHashSet<String>()  // AI labels in order of first appearance
    }

    /**
     * Rework counts for the lines one commit wrote
     */
    class FileStats(
        var reworked: Int = 0,
        var byOthers: Int = 0,     // ...by someone other than the author
        var fixed: Int = 0,        // ...by a "fix" commit
        var minAgeDays: Long? = null,
    )
}
