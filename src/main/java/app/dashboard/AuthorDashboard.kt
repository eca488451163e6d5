/*
 * Scores one author's commit history on nine measures and packs them into a response, together
 * with a team median per measure and one overall figure. buildResponse applies the five-commit
 * floor, then calls buildSections, which pulls figures from the rework analyzer and several
 * builders and turns each into a raw Section. Each raw value is rounded and clamped to 1..100
 * before it is published. The codebase-wide inputs are lazy, so they are computed on first use and
 * then shared by every author scored through the same instance. Working out the team medians
 * itself runs buildSections for up to 50 authors, so the first call to buildResponse bears that
 * cost.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AuthorScoresResponse
import com.altatix.client.response.dashboard.HotSpot
import com.altatix.client.response.dashboard.ReviewEvidence
import com.altatix.client.response.dashboard.Score
import com.altatix.codemap.CodeMap
import com.altatix.git.history.GitCommit
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Holds the run's builder, code map and rework analyzer. Reusing one instance for all authors is
 * what lets the lazy codebase figures below be computed only once.
 */
class AuthorDashboard(
        private val dataSource: DashboardBuilder,
        private val codeMap: CodeMap,
        private val rework: ReworkAnalyzer
) {
    /**
     * Built once at construction and used by buildSections to sort each changed file into a
     * category such as "code" or "test".
     */
    private val lookup = CodeMapLookup.obtain(codeMap)

    // The codebase's test share, computed once for every author.
    private val share: Int by lazy { CodebaseTestsMapper.build(dataSource, codeMap).share }

    // The codebase's 15 hottest files, computed once for every author.
    private val hotSpots: List<HotSpot> by lazy { CodebaseHotSpots.hotSpots(dataSource, codeMap, 15).spots }

    // Team median per score key, over the first 50 authors with at least five commits.
    private val scoreIndex: Map<String, Int> by lazy {
        // Each map can hold null for a score that could not be judged for that author.
        // buildSections never reads scoreIndex, so filling this lazy value cannot recurse into
        // itself.
        val perAuthor =
                dataSource.persons
                        .filter { it.commits >= 5 }
                        .take(50)
                        .map { author ->
                            buildSections(
                                            AuthorHistory(dataSource, author)
                                    )
                                    .associate { score ->
                                        score.key to score.value?.let { clampScore(it) }
                                    }
                        }
        // Takes the union of keys across authors. For each key only the non-null values are
        // sorted, and the element at size / 2 is taken, which is the upper median on even counts:
        // [40, 55, 70, 90] gives index 2, so 70, and [10, 20, 30] gives 20.
        perAuthor
                .flatMap { it.keys }
                .distinct()
                .mapNotNull { key ->
                    val values = perAuthor.mapNotNull { it[key] }.sorted()
                    // A key that no author could be judged on is dropped, so scoreIndex returns
                    // null for it and the response shows no team figure.
                    if (values.isEmpty()) null else key to values[values.size / 2]
                }
                .toMap()
    }

    /**
     * Scores one author. The first call also fills scoreIndex, and with it the shared test share
     * and hot spots.
     */
    fun buildResponse(author: AuthorHistory): AuthorScoresResponse {
        // Authors with fewer than five commits are not scored.
        if (author.commits.size < 5) {
            // Leaves overall and scores unset, so a thin author carries only coverage, identity
            // and the note.
            return AuthorScoresResponse(
                    coverage = dataSource.coverage,
                    author = author.author,
                    note = "Fewer than 5 commits in this range: too few to score."
            )
        }

        // The raw value is clamped the same way as in scoreIndex, so the author's score and the
        // team median are on one scale.
        val scores = buildSections(author).map { score ->
            Score(
                    id = score.key,
                    title = score.title,
                    score = score.value?.let { clampScore(it) },
                    why = score.summary,
                    team = scoreIndex[score.key],
                    evidence = score.evidence
            )
        }
        // Unjudged scores drop out here, so they do not pull the overall figure down.
        val values = scores.mapNotNull { it.score }
        // Returns an overall of null when fewer than four scores were judged.
        return AuthorScoresResponse(
                coverage = dataSource.coverage,
                author = author.author,
                overall = aggregateScore(values),
                scores = scores
        )
    }

    // One score, before it is rounded and clamped.
    private class Section(
            val key: String,
            val title: String,
            val value: Double?,
            val summary: String,
            val evidence: List<ReviewEvidence> = emptyList()
    )

    // The nine scores, in order.
    private fun buildSections(author: AuthorHistory): List<Section> {
        /**
         * These figures feed durability, reliability, craft and AI discipline. For reliability, 50
         * fixed lines out of 1,000 written plus 1 of 20 commits reverted gives 100 × (1 − (0.2 +
         * 0.05)) = 75. The penalty is capped at 1, so the raw value cannot fall below 0 before
         * clamping lifts it to 1.
         */
        val stats = rework.getAuthorStats(author.author.id)
        val all = author.commits
        /**
         * Uses the codebase's test share computed once in share.
         */
        val crafts = AuthorWorkBuilder.buildAuthorWork(author, codeMap, share)
        val areaFit = AuthorFootprints.authorFootprint(author, codeMap)
        val impact = AuthorImpactBuilder.buildImpact(author, codeMap, hotSpots = hotSpots)
        val together = CollaboratorAnalyzer.findCollaborators(author, codeMap)
        /**
         * Supplies the evidence for both durability and reliability.
         */
        val reworked = rework.getReworkedCommits(author)
        /**
         * A (value, summary) pair that is put straight into the consistency section.
         */
        val regularity = consistencyScore(author)

        /**
         * Counts this author's commits in their modules, while the next line counts everyone's
         * commits in those same modules. 30 of 120 gives an ownership of 25.
         */
        val areaCommits = areaFit.modules.sumOf { it.commits }
        val allAreaCommits = areaFit.modules.sumOf { it.areaCommits }

        // Their substantive commits: source changed, no test in the commit.
        val substantive =
                all
                        .filter { commit ->
                            val categories =
                                    commit.files.map {
                                                // Classifies by each file's current path, and the
                                                // set keeps one entry per category. A commit counts
                                                // as substantive only when it touches code and
                                                // touches no test.
                                                lookup.categoryOf(it.pathNow)
                                            }
                                            .toHashSet()
                            "code" in categories && "test" !in categories
                        }
                        .sortedByDescending { it.added }

        /**
         * The order sections are added in is the order scores appear in the response.
         */
        val sections = mutableListOf<Section>()

        // Durability: lines of theirs not rewritten within 30 days by commits that are not fixes.
        sections += Section(
                key = "durability",
                title = "Durability",
                value =
                        if (stats.written > 0)
                                100.0 *
                                        (1 -
                                                stats.nonFixWithin30.toDouble() /
                                                        stats.written)
                        else null,
                summary =
                        "${formatInt(stats.nonFixWithin30)} of the ${formatInt(stats.written)} lines they wrote were rewritten within 30 days by commits that are not fixes.",
                evidence =
                        reworked
                                .filter { it.reworked > it.fixed }
                                .take(3)
                                .map {
                                    // Durability shows commits where non-fix rewrites outnumber
                                    // lines changed by fixes, taking the first three in the order
                                    // rework gives them. 150 of 1,000 lines rewritten gives a
                                    // durability of 85.
                                    evidence(
                                            it.sha,
                                            it.parent,
                                            it.subject,
                                            "${it.reworked} of ${it.added} lines rewritten"
                                    )
                                }
        )

        // Reliability: lines later changed by fixes, weighted four times, plus reverted commits.
        sections += Section(
                key = "reliability",
                title = "Reliability",
                value =
                        if (stats.written > 0)
                                100.0 *
                                        (1 -
                                                minOf(1.0,
                                                        4.0 *
                                                                stats.fixed /
                                                                stats.written +
                                                                stats.reverted.toDouble() /
                                                                        stats.commits))
                        else null,
                summary =
                        "${formatInt(stats.fixed)} of the ${formatInt(stats.written)} lines they wrote were later changed by commits labelled as fixes; ${formatInt(stats.reverted)} of their ${formatInt(stats.commits)} commits were reverted.",
                evidence =
                        reworked
                                .filter { it.fixed > 0 }
                                .sortedByDescending { it.fixed }
                                .take(3)
                                .map { evidence(it.sha, it.parent, it.subject, "${it.fixed} lines changed by fixes") }
        )

        // Testing: how many of their code changes the same commit tests.
        sections += Section(
                key = "testing",
                title = "Testing",
                value = if (crafts.codeCommits > 0) crafts.testShare.toDouble() else null,
                summary =
                        "${formatInt(crafts.withTests)} of their ${formatInt(crafts.codeCommits)} commits that change code also change a test.",
                evidence =
                        substantive.take(3).map {
                            // substantive is already sorted by lines added, so these are the three
                            // largest code changes that came without a test.
                            commitEvidence(
                                    it,
                                    "${it.added} lines added, no test in the commit"
                            )
                        }
        )

        // Craft: commits small enough to read, saying what they did.
        val smallEnough = stats.smallCommits
        /**
         * Craft gives half its weight to small commits and half to clear subjects: 16 small and 10
         * clear out of 20 commits gives 40 + 25 = 65.
         */
        val keywords = stats.keywordCommits
        /**
         * Unlike most sections, craft is always given a value and is never null.
         */
        sections += Section(
                key = "craft",
                title = "Craft",
                value =
                        50.0 * smallEnough / stats.commits +
                                50.0 * keywords / stats.commits,
                summary =
                        "${formatInt(smallEnough)} of their ${formatInt(stats.commits)} commits change at most 400 lines; ${formatInt(keywords)} have a subject that says what changed.",
                evidence =
                        all.filter {
                            // Keeps commits that fail either test, meaning more than 400 lines
                            // changed or a subject that does not say what changed. The biggest
                            // come first.
                            !(it.added + it.removed <=
                                    400 &&
                                    CommitClassifier.isMeaningfulMessage(
                                            it.subject
                                    ))
                        }
                                .sortedByDescending { it.added + it.removed }
                                .take(3)
                                .map {
                                    // The subject note is added only when the subject is what
                                    // failed, so an oversized commit with a clear subject shows
                                    // just its line count.
                                    commitEvidence(
                                            it,
                                            "${it.added + it.removed} lines changed" +
                                                    if (
                                                            CommitClassifier
                                                                    .isMeaningfulMessage(
                                                                            it.subject
                                                                    )
                                                    )
                                                            ""
                                                    else
                                                            ", a subject that does not say what"
                                    )
                                }
        )

        // Ownership: share of commits in the areas they work.
        sections += Section(
                key = "ownership",
                title = "Ownership",
                value =
                        if (allAreaCommits > 0)
                                100.0 *
                                        areaCommits.toDouble() /
                                        allAreaCommits
                        else null,
                summary =
                        "Across the ${formatInt(areaFit.modules.size)} modules they work in, ${formatInt(areaCommits)} of the ${formatInt(allAreaCommits)} commits are theirs.",
                evidence =
                        areaFit.modules.take(3).map {
                            // Uses the first three modules in the order areaFit lists them. An
                            // empty path is published as null rather than as an empty string.
                            ReviewEvidence(
                                    kind = "area",
                                    label = it.label,
                                    path = it.path?.takeIf { path -> path.isNotEmpty() },
                                    value = "${it.commits} of ${it.areaCommits} commits"
                            )
                        }
        )

        // Impact: how many of the codebase's hottest files they work in.
        sections += Section(
                key = "impact",
                title = "Impact",
                value =
                        if (impact.hotSpotsOf > 0)
                                100.0 *
                                        impact.hotSpots.toDouble() /
                                        impact.hotSpotsOf
                        else null,
                summary =
                        "They work in ${formatInt(impact.hotSpots)} of the codebase's ${formatInt(impact.hotSpotsOf)} hottest files.",
                evidence =
                        impact.spots.take(3).map {
                            // The label is the file name after the last slash, or the whole path
                            // when there is no slash.
                            ReviewEvidence(
                                    kind = "file",
                                    label = it.path.substringAfterLast('/'),
                                    path = it.path,
                                    value =
                                            "${it.changes} of ${it.allChanges} changes, ${it.fanIn} dependents"
                            )
                        }
        )

        // Collaboration: touching files the rest of the team also touched.
        val multiTeam = dataSource.persons.size > 1
        /**
         * Collaboration is left unjudged when the builder knows of only one person. Otherwise 40
         * files changed with 10 touched alone gives 75.
         */
        sections += Section(
                key = "collaboration",
                title = "Collaboration",
                value =
                        if (multiTeam && together.files > 0)
                                100.0 *
                                        (together.files - together.aloneFiles) /
                                        together.files
                        else null,
                summary =
                        if (multiTeam)
                                "${formatInt(together.files - together.aloneFiles)} of the ${formatInt(together.files)} files they changed were also changed by someone else."
                        else "Nobody else committed in this range.",
                evidence =
                        together.people.take(3).map {
                            // The collaborator's id goes in the path field.
                            ReviewEvidence(
                                    kind = "person",
                                    label = it.name,
                                    path = it.id,
                                    value = "${it.sharedFiles} shared files"
                            )
                        }
        )

        // Consistency: active days or weeks in the range.
        sections += Section(key = "consistency", title = "Consistency", value = regularity.first, summary = regularity.second)

        // AI discipline: testing and durability of the commits that say an assistant helped.
        val aiAuthored = stats.aiCommits
        /**
         * AI discipline is judged only with at least three assistant-helped commits and some lines
         * added by them. With one or two such commits the value is null, though the summary still
         * gives the figures.
         */
        val ai =
                if (aiAuthored >= 3 && stats.aiAdded > 0) {
                    // Null when none of the assistant-helped commits change code, so a divide by
                    // zero is avoided.
                    val tested =
                            stats.aiCodeCommits.takeIf { it > 0 }?.let {
                                100.0 * stats.aiTestCommits / it
                            }
                    // The rewritten share is capped at 1, so durable stays within 0..100.
                    val durable =
                            100.0 *
                                    (1 -
                                            minOf(1.0,
                                                    stats.aiReworked.toDouble() / stats.aiAdded))
                    // Averages whichever parts exist: tested 50 and durable 80 give 65, and with
                    // no tested part the result is just 80.
                    listOfNotNull(tested, durable).average()
                } else null
        /**
         * The short summary is used only when there are no assistant-helped commits at all.
         */
        sections += Section(
                key = "ai",
                title = "AI discipline",
                value = ai,
                summary =
                        if (aiAuthored == 0) "No commit of theirs says an assistant helped write it."
                        else
                                "${formatInt(aiAuthored)} of their ${formatInt(stats.commits)} commits say an assistant helped; ${formatInt(stats.aiTestCommits)} of the ${formatInt(stats.aiCodeCommits)} that change code change a test, and ${formatInt(stats.aiReworked)} of their ${formatInt(stats.aiAdded)} lines were rewritten.",
                evidence =
                        all.filter { it.sha in rework.labelsBySha }
                                .sortedByDescending { it.added }
                                .take(3)
                                .map {
                                    // Only commits that have a label in rework's map are used,
                                    // largest additions first, with the label text leading the
                                    // summary.
                                    commitEvidence(
                                            it,
                                            "${rework.labelsBySha[it.sha]}, ${it.added} lines added"
                                    )
                                }
        )
        /**
         * Always holds the nine sections in fixed order; team medians and the response both rely
         * on their keys.
         */
        return sections
    }

    // Rounded and clamped to 1..100.
    private fun clampScore(value: Double): Int = value.roundToInt().coerceIn(1, 100)

    // The headline figure: the average of the judged scores,
    // published only when at least four are judged.
    fun aggregateScore(values: List<Int>): Int? {
        // Returns null when fewer than four scores were judged, so a thin profile gets no
        // headline.
        if (values.size < 4) return null
        // For example, [80, 60, 75, 90] averages 76.25, which rounds to 76.
        return values.average().roundToInt().coerceIn(1, 100)
    }

    // Consistency: share of the range's days, or of its weeks for longer ranges, on which they committed.
    private fun consistencyScore(author: AuthorHistory): Pair<Double?, String> {
        // The range ends on the day of the builder's timestamp.
        val lastDay = dataSource.toLocalDate(dataSource.timestamp)
        // When the history has no explicit start, the range begins at the earliest commit in the
        // whole data set, not the author's first commit.
        val since = dataSource.history.since ?: dataSource.commits.minOfOrNull { it.time }
        // With neither a start nor any commits, consistency is left unjudged.
        val firstDay =
                since?.let { dataSource.toLocalDate(it) }
                        ?: return null to "No commits."
        // Counts both ends, so a range that starts and ends on the same day counts as 1.
        val days = ChronoUnit.DAYS.between(firstDay, lastDay) + 1
        // Several commits on one day count once.
        val active = author.commits.map { dataSource.toLocalDate(it.time) }.toHashSet()
        // Ranges shorter than four weeks are measured in days, longer ones in weeks.
        if (days < 28L) {
            // For example, 7 active days in a 14-day range gives 50.
            val value = 100.0 * active.size / days
            return value to
                    "They committed on ${formatInt(active.size)} of the range's ${formatLong(days)} days."
        }
        // Rounds up so a trailing partial week counts: 30 days make 5 weeks.
        val totalWeeks = (days + 6) / 7
        // Weeks are numbered from the first day of the range: days 0–6 are week 0 and day 29 is
        // week 4. Several active days in one week count once.
        val activeWeeks =
                active.map { ChronoUnit.DAYS.between(firstDay, it) / 7 }
                        .toHashSet()
        return 100.0 * activeWeeks.size / totalWeeks to
                "They committed in ${formatInt(activeWeeks.size)} of the range's ${formatLong(totalWeeks)} weeks."
    }

    /**
     * Uses the commit's first parent, which is null for a root commit.
     */
    private fun commitEvidence(commit: GitCommit, summary: String): ReviewEvidence {
        return evidence(commit.sha, commit.parents.firstOrNull(), commit.subject, summary)
    }

    private fun evidence(sha: String, parent: String?, subject: String, summary: String): ReviewEvidence {
        // Arguments are passed by position, so their order must match ReviewEvidence's parameters.
        return ReviewEvidence("commit", subject, sha, parent, summary)
    }

    /**
     * Formatting helpers shared by every summary string.
     */
    companion object {
        // Grouped with commas, e.g. 12,345.
        private fun formatLong(value: Long): String {
            // Fixing Locale.US keeps the grouping a comma whatever the JVM's default locale is.
            return String.format(Locale.US, "%,d", value)
        }

        /**
         * Widens to Long so both counts format through the same pattern.
         */
        private fun formatInt(value: Int): String {
            return formatLong(value.toLong())
        }
    }
}
