/*
 * Builds seven per-author text reports and exposes each as a tool whose handler creates a fresh
 * query object over the shared AuthorReview and runs it on the JSON input. Each query resolves the
 * author with review.authorFrom, reads the review's history, removals, rework data and path
 * categories, and renders one text row per commit, period or person. Rendering also writes to
 * review state: noteCommit and notePerson are called for rows, and the hours report stores
 * evidence entries. The reworked-commits and AI-commits reports throw ReviewRejectedException when
 * review.rework is null, while the others print zeros for missing rework figures.
 */
package app.dashboard

import com.altatix.client.response.dashboard.ReviewEvidence
import com.altatix.git.history.GitCommit
import tools.jackson.databind.JsonNode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The seven per-author reports: reworked commits, fix commits, AI-marked commits, a person's habits, their work
 * period by period over the range, the hours they commit at together with weekends, and the lines of other people
 * that they rewrote.
 */
internal object AuthorReports {

    /**
     * Returns one ToolSpec per report, each naming the input parameters it reads: the three commit
     * lists also take "page" because they go through review.pagedList. The default author's name
     * is interpolated into each description when this list is built, so a later change of
     * review.author is not reflected in text already built.
     */
    fun buildQueries(review: AuthorReview): List<ToolSpec> =
        listOf(
            review.tool(
                name = "reworked_commits",
                description = "A person's commits whose lines were removed again in the range, most removed first: how " +
                    "many of the lines each added, by others, by fixes, and days until the first. " +
                    "Default: ${review.author.name}.",
                "author", "page",
            ) { ReworkedCommitsQuery(review).runReworkedCommits(it) },

            review.tool(
                name = "fix_commits",
                description = "A person's commits that call themselves fixes, newest first, with whose lines each one " +
                    "changed: their own or other people's. Default: ${review.author.name}.",
                "author", "page",
            ) { FixCommitsQuery(review).runFixCommits(it) },

            review.tool(
                name = "ai_commits",
                description = "A person's commits that say an assistant helped write them, newest first: which assistant, " +
                    "size, whether a test came with the code, and lines rewritten later. " +
                    "Default: ${review.author.name}.",
                "author", "page",
            ) { AiCommitsQuery(review).runAiCommits(it) },

            review.tool(
                name = "habits",
                description = "How a person commits: the size of their commits, their messages, fixes and reverts, with " +
                    "the largest and the vaguest cited. Default: ${review.author.name}.",
                "author",
            ) { HabitsQuery(review).runHabits(it) },

            review.tool(
                name = "trend",
                description = "A person's work period by period over the range (a day, a week or a month each): commits, " +
                    "lines, code commits that brought a test, and that period's lines rewritten later. " +
                    "Default: ${review.author.name}.",
                "author",
            ) { TrendQuery(review).runTrend(it) },

            review.tool(
                name = "hours",
                description = "When a person commits, by their own clock: commits per part of the day and on weekends, " +
                    "and for each part the work's size, tests with code, and how much of it was rewritten or fixed later. " +
                    "Default: ${review.author.name}.",
                "author",
            ) { HoursQuery(review).runHours(it) },

            review.tool(
                name = "helps_others",
                description = "Whose lines a person rewrote or fixed in the range, by person: work done on other people's " +
                    "code. Default: ${review.author.name}.",
                "author",
            ) { HelpsOthersQuery(review).runHelpsOthers(it) },
        )

    /**
     * Orders per-person line counts largest first by swapping the arguments to compareValues:
     * counts of 5 and 2 sort as 5, 2. Equal counts compare as 0, so a stable sort keeps their
     * first-seen order.
     */
    private class FixCountComparator : Comparator<Map.Entry<String, Int>> {
        override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
            compareValues(b.value, a.value)
    }

    /**
     * Orders commits by total changed lines, largest first: a commit with 300 added and 200
     * removed (500) sorts before one with 450.
     */
    private class CommitSizeComparator : Comparator<GitCommit> {
        override fun compare(a: GitCommit, b: GitCommit): Int =
            compareValues(b.added + b.removed, a.added + a.removed)
    }

    /** Commits whose lines were removed again in the range, most removed first. */
    private class ReworkedCommitsQuery(private val review: AuthorReview) {
        /**
         * Pages over the rework entries for the author, and each row begins with the node label
         * that noteCommit returns for the matching history commit.
         */
        fun runReworkedCommits(input: JsonNode): String {
            val author = review.authorFrom(input)
            // Rework data is required here because every row comes from it; a review without it
            // rejects the request instead of printing an empty list.
            val rework = review.rework ?: throw ReviewRejectedException("This range was not traced.")
            val reworked = rework.getReworkedCommits(author)
            val empty = "None of ${author.author.name}'s commits had lines removed again in this range."
            return review.pagedList("reworked commits", reworked, input, emptyOnly = empty) {
                // Looks the commit up by sha with a linear scan for each row; first throws if no
                // history commit has that sha.
                val commit = review.history.commits.first { c -> c.sha == it.sha }
                val node = review.noteCommit(commit)
                "$node | ${review.history.dateOf(it.time)} | ${it.subject} | " +
                    "${it.reworked} of ${it.added} lines rewritten (${it.share}%) | ${it.byOthers} by others | " +
                    "${it.fixed} by fixes | first after ${it.firstAfterDays ?: 0} days" +
                    (it.ai?.let { ai -> " | assisted: $ai" }.orEmpty())
            }
        }
    }

    /** Commits that call themselves fixes, newest first, with whose lines each one changed. */
    private class FixCommitsQuery(private val review: AuthorReview) {
        /**
         * Lists the author's fix commits in author.commits order, each with a summary of whose
         * earlier lines it removed.
         */
        fun runFixCommits(input: JsonNode): String {
            val author = review.authorFrom(input)
            val commits = author.commits.filter { CommitClassifier.isFixCommit(it) }
            val empty = "No commit of ${author.author.name} calls itself a fix."
            return review.pagedList("fix commits", commits, input, emptyOnly = empty) { commit ->
                val touched = LinkedHashMap<String, Int>()
                // A commit with no removals entry gets an empty list, so its row says it changed
                // no line written in this range.
                for (removal in review.removals[commit.sha].orEmpty()) {
                    // Removals whose origin commit is not in the history are skipped and count
                    // toward no one.
                    val origin = review.history.commits.firstOrNull { it.sha == removal.origin } ?: continue
                    // Sums removed lines per origin author: removals of 3 and 4 lines from commits
                    // by the same person yield 7.
                    touched.merge(review.history.resolver.nameOf(origin), removal.lines, Int::plus)
                }
                val whose = if (touched.isEmpty()) {
                    "changed no line written in this range"
                } else {
                    // Largest count first; an author whose key equals the reviewed author's id is
                    // phrased as their own lines.
                    touched.entries.sortedWith(FixCountComparator())
                        .joinToString(", ") { (email, lines) ->
                            if (email == author.author.id) {
                                "$lines of their own lines"
                            } else {
                                // Only other people are registered with notePerson; the author's
                                // own lines are not.
                                review.notePerson(email)
                                "$lines of ${review.history.resolver.displayName(email)}'s"
                            }
                        }
                }
                "${review.noteCommit(commit)} | ${review.history.dateOf(commit.time)} | " +
                    "${commit.subject} | ${commit.added} added, ${commit.removed} removed | $whose"
            }
        }
    }

    /** Commits that say an assistant helped write them. */
    private class AiCommitsQuery(private val review: AuthorReview) {
        /**
         * A commit counts as AI-assisted only when its sha has a label in rework.labelsBySha, and
         * that label is printed in the row.
         */
        fun runAiCommits(input: JsonNode): String {
            val author = review.authorFrom(input)
            val rework = review.rework ?: throw ReviewRejectedException("This range was not traced.")
            val commits = author.commits.filter { rework.labelsBySha.containsKey(it.sha) }
            val empty =
                "No commit of ${author.author.name} says an assistant helped write it. " +
                    "That does not say none did."
            return review.pagedList("commits marked as AI-assisted", commits, input, emptyOnly = empty) { commit ->
                val areas = commit.files.mapTo(HashSet()) { review.pathNames.categoryOf(it.pathNow) }
                // Branch order matters: a commit touching only tests yields "no code", and one
                // touching code and tests yields "with a test". For example, categories {"test"}
                // give "no code", while {"code","test"} give "with a test".
                val withTests = when {
                    !areas.contains("code") -> "no code"
                    areas.contains("test") -> "with a test"
                    else -> "no test"
                }
                "${review.noteCommit(commit)} | ${review.history.dateOf(commit.time)} | " +
                    "${rework.labelsBySha[commit.sha]} | ${commit.subject} | ${commit.added} added, " +
                    "${commit.removed} removed | $withTests | " +
                    "${rework.fileStats[commit.sha]?.reworked ?: 0} lines rewritten later"
            }
        }
    }

    /** How a person commits: the size of their commits, their messages, fixes and reverts. */
    private class HabitsQuery(private val review: AuthorReview) {
        /**
         * Builds a fixed four-part summary (size, largest commits, messages, fixes) rather than a
         * paged list.
         */
        fun runHabits(input: JsonNode): String {
            val author = review.authorFrom(input)
            // Returning early keeps the median lookup below from indexing an empty list.
            if (author.commits.isEmpty()) return "${author.author.name} has no commits in this range."

            // Sorted ascending, the median is the element at size/2, the upper middle for even
            // counts: sizes [10, 20, 30, 40] give index 2, so 30.
            val sizes = author.commits.map { it.added + it.removed }.sorted()
            // Strictly more than 400 lines: a commit with exactly 400 changed lines is not counted
            // as large.
            val largest = author.commits.filter { it.added + it.removed > 400 }
                .sortedWith(CommitSizeComparator())
            val vague = author.commits.filter { !CommitClassifier.isMeaningfulMessage(it.subject) }

            return buildString {
                appendLine("Habits of ${author.author.name} over ${author.commits.size} commits.")
                appendLine(
                    "Size: the median commit changes ${sizes[sizes.size / 2]} lines; " +
                        "${largest.size} of ${author.commits.size} change more than 400."
                )
                // Cites at most three of the largest commits, biggest first.
                for (commit in largest.take(3)) {
                    appendLine(
                        "  large: ${review.noteCommit(commit)} | ${commit.subject} | " +
                            "${commit.added} added, ${commit.removed} removed | ${commit.files.size} files"
                    )
                }
                appendLine(
                    "Messages: ${author.commits.size - vague.size} of ${author.commits.size} subjects say what " +
                        "changed; ${author.commits.count { it.bodyLines > 0 }} have a body."
                )
                // Cites at most the first three vague subjects, in author.commits order.
                for (commit in vague.take(3)) {
                    appendLine("  vague: ${review.noteCommit(commit)} | ${commit.subject}")
                }
                // The revert count comes from the rework statistics and is 0 when the range has no
                // rework data or no stats for this author.
                append(
                    "Fixes: ${author.commits.count { CommitClassifier.isFixCommit(it) }} commits call themselves " +
                        "fixes; ${review.rework?.getAuthorStats(author.author.id)?.reverted ?: 0} were reverted."
                )
            }.trimEnd()
        }
    }

    /** A person's work period by period, oldest first: commits brought, lines written, code with a test, rework. */
    private class TrendQuery(private val review: AuthorReview) {
        /**
         * Groups the author's commits by period start, then prints one row per period from the
         * range, oldest first.
         */
        fun runTrend(input: JsonNode): String {
            val author = review.authorFrom(input)
            val range = DateRange(review.history)
            // Maps a period's start date to the commits of that period; insertion order does not
            // matter because printing follows range.buckets.
            val buckets = LinkedHashMap<LocalDate, MutableList<GitCommit>>()
            for (commit in author.commits) {
                // The key is the start of the commit's period, so it must equal an entry of
                // range.buckets to be found below.
                buckets.getOrPut(range.startOf(review.history.dateOf(commit.time))) { mutableListOf() }
                    .add(commit)
            }

            return buildString {
                appendLine(
                    "${author.author.name}, per ${range.granularity}, oldest first " +
                        "(${range.buckets.size} periods). Newer periods have had less time to be rewritten."
                )
                // Iterating range.buckets instead of the map above prints a zero line for periods
                // without commits. A commit whose period start is not among the periods is never
                // printed.
                for (day in range.buckets) {
                    // A period without commits gets an empty list, so its row shows zeros.
                    val commits = buckets[day] ?: emptyList()
                    // A code commit is one with at least one file categorized "code"; withTests
                    // counts those that also touch at least one "test" file.
                    val codeCommits = commits.filter { c ->
                        c.files.any { review.pathNames.categoryOf(it.pathNow) == "code" }
                    }
                    val withTests = codeCommits.count { c ->
                        c.files.any { review.pathNames.categoryOf(it.pathNow) == "test" }
                    }
                    // Rewritten-later lines are summed from fileStats per commit, and each commit
                    // without stats, or a review without rework data, adds 0.
                    appendLine(
                        "$day | ${commits.size} commits | ${commits.sumOf { it.added }} added, " +
                            "${commits.sumOf { it.removed }} removed | $withTests of ${codeCommits.size} code commits " +
                            "with a test | ${
                                commits.sumOf { review.rework?.fileStats?.get(it.sha)?.reworked ?: 0 }
                            } lines rewritten later"
                    )
                }
            }.trimEnd()
        }
    }

    /**
     * When a person commits, by their own clock: the part of the day, then the weekend, each with the size of the work,
     * its tests, and how much of it came back. A commit's time is when it was recorded, not when the work was done.
     */
    private class HoursQuery(private val review: AuthorReview) {
        fun runHours(input: JsonNode): String {
            val author = review.authorFrom(input)
            if (author.commits.isEmpty()) return "${author.author.name} has no commits in this range."

            // Pre-filling all four parts fixes their print order and guarantees that getValue
            // below always finds the key.
            val periods = LinkedHashMap<String, MutableList<GitCommit>>().apply {
                put("Night (22:00 to 06:00)", ArrayList())
                put("Morning (06:00 to 12:00)", ArrayList())
                put("Afternoon (12:00 to 18:00)", ArrayList())
                put("Evening (18:00 to 22:00)", ArrayList())
            }
            val weekend = ArrayList<GitCommit>()
            for (commit in author.commits) {
                // Converts the authored epoch millis to the commit's own UTC offset. ZoneOffset
                // rejects offsets beyond ±18 hours, and such values fall back to UTC. With
                // offsetMinutes 120, a commit at 21:30 UTC reads as 23:30 and lands in Night.
                val local = Instant.ofEpochMilli(commit.authored).atOffset(
                    runCatching { ZoneOffset.ofTotalSeconds(commit.offsetMinutes * 60) }
                        .getOrDefault(ZoneOffset.UTC),
                )
                // Hours 22 and 23 and 0 to 5 fall through to Night, which spans midnight.
                val period = when (local.hour) {
                    in 6..11 -> "Morning (06:00 to 12:00)"
                    in 12..17 -> "Afternoon (12:00 to 18:00)"
                    in 18..21 -> "Evening (18:00 to 22:00)"
                    else -> "Night (22:00 to 06:00)"
                }
                periods.getValue(period).add(commit)
                // DayOfWeek values 6 and 7 are Saturday and Sunday. A weekend commit is counted
                // both here and in its part of the day.
                if (local.dayOfWeek.value >= 6) weekend.add(commit)
            }

            // Numbers the rows H1 to H4 for the four parts of the day and H5 for weekends;
            // describePeriod uses each number as an evidence key.
            var i = 0
            return buildString {
                appendLine(
                    "${author.author.name}'s ${author.commits.size} commits by the clock they were committed under " +
                        "(${author.commits.map { it.offsetMinutes }.toHashSet().size} UTC offsets). " +
                        "A commit's time is when it was committed, not when the work was done."
                )
                // The pre-increment gives the first part number 1.
                for ((period, commits) in periods) appendLine(describePeriod(++i, period, commits))
                appendLine(describePeriod(++i, "Weekends", weekend))
            }.trimEnd()
        }

        /**
         * Renders one row and stores the same figure in review.evidence under node H<i>, replacing
         * any earlier entry with that key.
         */
        private fun describePeriod(i: Int, name: String, commits: List<GitCommit>): String {
            val node = "H$i"
            if (commits.isEmpty()) {
                review.evidence[node] = ReviewEvidence(
                    kind = "metric",
                    label = name,
                    value = "no commits",
                )
                return "$node | $name | no commits"
            }
            // The median uses the same upper-middle rule as the habits report.
            val sizes = commits.map { it.added + it.removed }.sorted()
            val codeCommits = commits.filter { c -> c.files.any { review.pathNames.categoryOf(it.pathNow) == "code" } }
            val withTests = codeCommits.count { c -> c.files.any { review.pathNames.categoryOf(it.pathNow) == "test" } }
            val added = commits.sumOf { it.added }
            // Rewritten lines are capped at the lines added: 120 reworked against 100 added prints
            // 100 of 100. The count of lines fixed later is not capped.
            val figure =
                "${commits.size} commits; the median changes ${sizes[sizes.size / 2]} lines; $withTests of " +
                    "${codeCommits.size} code commits with a test; ${
                        minOf(
                            commits.sumOf { review.rework?.fileStats?.get(it.sha)?.reworked ?: 0 },
                            added,
                        )
                    } of $added lines " +
                    "rewritten later, ${commits.sumOf { review.rework?.fileStats?.get(it.sha)?.fixed ?: 0 }} by fixes"
            review.evidence[node] = ReviewEvidence(
                kind = "metric",
                label = name,
                value = figure,
            )
            // maxBy cannot fail here because empty lists returned above; on equal sizes the first
            // commit wins.
            val largest = commits.maxBy { it.added + it.removed }
            return "$node | $name | $figure | largest: ${review.noteCommit(largest)} ${largest.subject}"
        }
    }

    /** Whose lines a person rewrote or fixed in the range, by person. */
    private class HelpsOthersQuery(private val review: AuthorReview) {
        /**
         * Totals, for each other person, the lines of theirs that the author's commits removed,
         * and how many of those removals came from fix commits.
         */
        fun runHelpsOthers(input: JsonNode): String {
            val author = review.authorFrom(input)
            // Each person's array holds all their lines the author removed at index 0 and the part
            // removed in fix commits at index 1.
            val byOthers = LinkedHashMap<String, IntArray>()
            for (commit in author.commits) {
                val isFix = CommitClassifier.isFixCommit(commit)
                for (removal in review.removals[commit.sha].orEmpty()) {
                    // Removals whose origin commit is missing from the history, or whose origin
                    // has no resolved name, are skipped.
                    val origin = review.history.commits.firstOrNull { it.sha == removal.origin } ?: continue
                    val email = review.history.resolver.nameOf(origin) ?: continue
                    // Lines from the author's own commits are excluded, so only work on other
                    // people's code is counted.
                    if (email == author.author.id) continue
                    val counts = byOthers.getOrPut(email) { IntArray(2) }
                    counts[0] += removal.lines
                    // A fix commit removing 5 of someone's lines adds 5 to both counts; a non-fix
                    // commit adds only to index 0.
                    if (isFix) counts[1] += removal.lines
                }
            }
            if (byOthers.isEmpty()) {
                return "${author.author.name} rewrote no line that someone else wrote in this range."
            }
            return buildString {
                // The total is the sum of index 0 over all people, before any sorting.
                append("${author.author.name} rewrote ${byOthers.values.sumOf { it[0] }} lines written by ")
                append("${byOthers.size} other people.")
                append('\n')
                // People are listed by total rewritten lines, largest first, with ties in
                // first-seen order.
                for ((email, counts) in byOthers.entries.sortedWith(RewrittenLinesComparator())) {
                    // notePerson is called only to register the person; its result is discarded
                    // and the display name is printed.
                    val who = review.notePerson(email).let { review.history.resolver.displayName(email) }
                    append("$who | ${counts[0]} lines rewritten | ${counts[1]} of them in fixes")
                    append('\n')
                }
            }.trimEnd()
        }
    }

    /**
     * Orders people by rewritten lines at index 0, largest first, ignoring the fix count at index
     * 1.
     */
    private class RewrittenLinesComparator : Comparator<Map.Entry<String, IntArray>> {
        override fun compare(a: Map.Entry<String, IntArray>, b: Map.Entry<String, IntArray>): Int =
            compareValues(b.value[0], a.value[0])
    }
}
