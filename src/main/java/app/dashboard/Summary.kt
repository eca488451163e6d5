/*
 * Turns six dashboard responses into one plain-text author summary, and records an evidence entry
 * for each id row it prints. The companion's build writes the sections into a single StringBuilder
 * in a fixed order: header, totals, areas, kinds of work, files that matter, people. As it writes,
 * a local metric helper and the per-section loops fill one insertion-ordered facts map. The
 * finished text is trimmed and passed to the private constructor, which derives a hash and the set
 * of numbers from that text. A section whose list is empty is left out entirely. A metric whose
 * base count is zero, or whose rhythm data is missing, is also left out.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AuthorCollaboratorsResponse
import com.altatix.client.response.dashboard.AuthorFootprintResponse
import com.altatix.client.response.dashboard.AuthorImpactResponse
import com.altatix.client.response.dashboard.AuthorRhythmResponse
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import com.altatix.client.response.dashboard.AuthorWorkResponse
import com.altatix.client.response.dashboard.InsightEvidence

/**
 * A per-author summary as plain text: the totals, the areas, the kinds of work, the files that matter
 * and the people who changed the same files. Every listed row carries an id (M, A, K, F, P) that is a
 * key in [facts].
 *
 * Create it with [build].
 */
class Summary private constructor(
    val name: String,
    override val text: String,
    override val facts: Map<String, InsightEvidence>,
) : TextInsight {
    /**
     * Only the trimmed text feeds the hash, so two summaries with identical text get the same hash
     * whatever their name or facts.
     */
    val hash: String = Digest.hash(text)
    /**
     * Taken from the same trimmed text, so it covers exactly what was printed, including numbers
     * inside ids and headers.
     */
    override val numbers: Set<String> = TextInsight.numbersIn(text)
    /**
     * One letter per id prefix that build writes: metrics, areas, kinds, files and people.
     */
    override val idLetters = "MAKFP"

    companion object {
        /**
         * Indexed directly by rhythm.busiestDay, so 0 means Monday; any value outside 0..6 throws
         * IndexOutOfBoundsException.
         */
        private val DAYS = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

        fun build(
            summary: AuthorSummaryResponse,
            rhythm: AuthorRhythmResponse,
            footprint: AuthorFootprintResponse,
            work: AuthorWorkResponse,
            impact: AuthorImpactResponse,
            collaborators: AuthorCollaboratorsResponse,
            peopleCount: Int,
        ): Summary {
            val author = summary.person
            val coverage = summary.covers
            // linkedMapOf keeps insertion order, so facts iterate in the same order the rows
            // appear in the text.
            val facts = linkedMapOf<String, InsightEvidence>()
            // Counts only the metrics actually emitted, so M ids stay consecutive when optional
            // ones are skipped; with no code commits and no rhythm, Knowledge becomes M5 rather
            // than M7.
            var metricNumber = 0

            val text = buildString {
                // A null login yields an empty suffix, so the header shows just the name.
                val handle = author.login?.let { " (GitHub: $it)" }.orEmpty()
                appendLine("Author: ${author.name}$handle")

                // A null since means no lower bound and reads as all time; otherwise the day count
                // comes from coverage.range.
                val span = if (coverage.since == null) "all time" else "the last ${coverage.range} days"
                val branch = coverage.branch?.let { "branch $it" } ?: "a detached HEAD"
                appendLine(
                    "Range: $span, on $branch. " +
                        "Everyone: ${summary.commitsAll} commits by $peopleCount people.",
                )

                appendLine()
                appendLine("Totals")
                // Local function that closes over metricNumber, facts and the builder; each call
                // stores a metric fact with no path and prints the same key and value.
                fun metric(label: String, value: String) {
                    metricNumber += 1
                    val key = "M$metricNumber"
                    facts[key] = InsightEvidence("metric", label, null, value)
                    appendLine("$key | $label | $value")
                }

                // The percentage is author.share as received, not computed from the two counts
                // shown beside it.
                metric(
                    "Commits",
                    "${author.commits} of ${summary.commitsAll} by everyone (${author.share}%)",
                )
                metric(
                    "Lines",
                    "${author.added} added, ${author.removed} removed " +
                        "(everyone: ${summary.addedAll} added, ${summary.removedAll} removed)",
                )
                metric("Files", "${author.files} changed, ${summary.newFiles} created")
                metric(
                    "Active days",
                    "${author.activeDays}, longest run ${summary.longestStreak} in a row",
                )
                // Printed only when the author has code commits; with zero, neither the row nor
                // its M id exists.
                if (work.codeCommits > 0) {
                    metric(
                        "Tests with code",
                        "${work.testShare}% of their ${work.codeCommits} code commits also change a test " +
                            "(everyone: ${work.teamTestShare}%)",
                    )
                }

                val busiestDay = rhythm.busiestDay
                val busiestHour = rhythm.busiestHour
                // Both values must be present; busiestDay 2 with busiestHour 14 prints "most
                // commits on Wednesday around 14:00".
                if (busiestDay != null && busiestHour != null) {
                    metric(
                        "Rhythm",
                        "most commits on ${DAYS[busiestDay]} around $busiestHour:00, " +
                            "${rhythm.weekend}% on weekends",
                    )
                }

                // Knowledge and Reach are emitted together or not at all, depending only on
                // impact.files.
                if (impact.files > 0) {
                    metric(
                        "Knowledge",
                        "${impact.soleFiles} of the ${impact.files} code files they changed " +
                            "were changed by nobody else",
                    )
                    metric("Reach", "${impact.reach} other files depend on the code they changed")
                }
                // Skipped when hotSpotsOf is zero, even if hotSpots is not.
                if (impact.hotSpotsOf > 0) {
                    metric(
                        "Hot spots",
                        "they changed ${impact.hotSpots} of the codebase's ${impact.hotSpotsOf} hottest files",
                    )
                }

                if (footprint.modules.isNotEmpty()) {
                    appendLine()
                    appendLine("Areas (id | module | their commits of everyone's there | their role | their lines)")
                    // At most eight areas are listed, and A ids follow list position, so the order
                    // of footprint.modules decides which ones appear.
                    footprint.modules.take(8).forEachIndexed { index, module ->
                        val key = "A${index + 1}"
                        // Any role other than "sole" or "top" reads as one of several.
                        val role = when (module.role) {
                            "sole" -> "only author"
                            "top" -> "top author"
                            else -> "one of several"
                        }
                        // An empty path is stored as null, so evidence carries a path only when
                        // there is text in it.
                        facts[key] = InsightEvidence(
                            "area",
                            module.label,
                            module.path?.takeIf { it.isNotEmpty() },
                            "${module.commits} of ${module.areaCommits} commits",
                        )
                        appendLine(
                            "$key | ${module.label} | ${module.commits} of ${module.areaCommits} commits " +
                                "(${module.share}%) | $role | ${module.added} added, ${module.removed} removed",
                        )
                    }
                    // With 11 modules this prints "3 more areas are not listed."; with eight or
                    // fewer the count is zero or negative and nothing is printed.
                    appendOverflow(footprint.modules.size - 8, "area")
                }

                if (work.kinds.isNotEmpty()) {
                    appendLine()
                    appendLine("Kinds of work (id | kind | share of the lines they changed | files)")
                    // Kinds are not capped, so every kind gets a K id.
                    work.kinds.forEachIndexed { index, kind ->
                        val key = "K${index + 1}"
                        facts[key] = InsightEvidence("metric", kind.label, null, "${kind.share}% of their lines")
                        appendLine("$key | ${kind.label} | ${kind.share}% | ${kind.files} files")
                    }
                    // This file-count line lives inside the kinds section, so it disappears when
                    // kinds is empty.
                    appendLine(
                        "Files: ${work.newFiles} created, ${work.changedFiles} changed, " +
                            "${work.deletedFiles} deleted.",
                    )
                }

                if (impact.spots.isNotEmpty()) {
                    appendLine()
                    appendLine(
                        "Files that matter (id | file | their changes of everyone's | files that depend on it " +
                            "| lines | who else changed it)",
                    )
                    impact.spots.take(8).forEachIndexed { index, spot ->
                        val key = "F${index + 1}"
                        // The label is the text after the last slash; a path without a slash is
                        // used whole.
                        facts[key] = InsightEvidence(
                            "file",
                            spot.path.substringAfterLast('/'),
                            spot.path,
                            "${spot.changes} of ${spot.allChanges} changes",
                        )
                        appendLine(
                            "$key | ${spot.path} | ${spot.changes} of ${spot.allChanges} changes | " +
                                "${spot.fanIn} dependents | ${spot.lines} lines | " +
                                if (spot.sole) "nobody else" else "others too",
                        )
                    }
                    // impact.more counts files beyond the spots list; 10 spots with more = 5 gives
                    // 10 + 5 - 8 = 7 unlisted files.
                    appendOverflow(impact.spots.size + impact.more - 8, "file")
                }

                if (collaborators.people.isNotEmpty()) {
                    appendLine()
                    appendLine(
                        "People who changed the same files (id | person | files both changed | " +
                            "where most of them are)",
                    )
                    // At most five people are listed, as P1 to P5.
                    collaborators.people.take(5).forEachIndexed { index, neighbour ->
                        val key = "P${index + 1}"
                        facts[key] = InsightEvidence(
                            "person",
                            neighbour.name,
                            neighbour.id,
                            "${neighbour.sharedFiles} shared files",
                        )
                        appendLine("$key | ${neighbour.name} | ${neighbour.sharedFiles} shared files | ${neighbour.area}")
                    }
                    // The plural is passed explicitly because the default would produce "persons";
                    // 6 people with more = 0 prints "1 more person is not listed."
                    appendOverflow(collaborators.people.size + collaborators.more - 5, "person", "people")
                    // Printed only when at least one person is listed, so it is absent when
                    // collaborators.people is empty.
                    appendLine(
                        "${collaborators.aloneFiles} of the ${collaborators.files} files they changed " +
                            "were changed by nobody else.",
                    )
                }
            }

            // trimEnd drops the newline left by the final appendLine, and the summary's name comes
            // from the author record.
            return Summary(author.name, text.trimEnd(), facts)
        }

        // Notes how many entries of a list were left out, in singular or plural.
        private fun StringBuilder.appendOverflow(count: Int, singular: String, plural: String = "${singular}s") {
            // A count of zero or below prints nothing; 1 prints "1 more area is not listed."
            if (count > 0) appendLine("$count more ${if (count == 1) singular else plural} ${if (count == 1) "is" else "are"} not listed.")
        }
    }
}
