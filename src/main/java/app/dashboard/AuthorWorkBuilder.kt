package app.dashboard

import com.altatix.client.response.dashboard.AuthorWorkResponse
import com.altatix.client.response.dashboard.ExpertiseArea
import com.altatix.client.response.dashboard.WorkKind
import com.altatix.codemap.CodeMap
import com.altatix.git.history.GitFileChange

/**
 * The author **Work** page mapper. It assembles the what-kind-of-work-they-do view by
 * classifying each changed file into a category and rolling up its churn.
 *
 * [buildAuthorWork] takes the collected [AuthorHistory] and a [CodeMap] index and maps
 * them to the serializable [AuthorWorkResponse]. Files are classified through the lookup
 * from [CodeMapLookup.obtain].
 */
internal object AuthorWorkBuilder {

    /**
     * paths is a set, so a file changed in several commits counts once in files, while added and
     * removed sum over every commit that carried it.
     */
    private class ChangeTally(
        val paths: HashSet<String> = HashSet(),
        var added: Int = 0,
        var removed: Int = 0,
    )

    /**
     * Assembles the author Work view: the file split by kind (category + language rollups),
     * the expertise areas the changed files fall into, and their test-follow-up habit.
     *
     * @param share the codebase test share to report. When null it is computed from the
     * repository of [history] and [codeMap].
     */
    fun buildAuthorWork(
        history: AuthorHistory,
        codeMap: CodeMap,
        share: Int? = null,
    ): AuthorWorkResponse {
        // Classify files into path categories through the lookup built over the code map.
        val lookup = CodeMapLookup.obtain(codeMap)

        // One pass over the author's record: roll each changed file up into its path category, language and path-pattern
        // bucket, and tally commit-level co-change for the test-follow-up habit.
        val byCategory = HashMap<String, ChangeTally>()
        val byLanguage = HashMap<String, ChangeTally>()
        val byPathCategory = HashMap<String, ChangeTally>()
        // A file's first-seen and last-seen change in the record, for the created / modified / deleted tally.
        val firstChange = LinkedHashMap<String, GitFileChange>()
        val lastChange = HashMap<String, GitFileChange>()
        var codeCommits = 0
        /**
         * Test-only commits count in neither total, so testCommits never exceeds codeCommits.
         */
        var testCommits = 0
        for (commit in history.commits) {
            // Categories are gathered per commit, so a commit touching five code files and two
            // tests adds one code commit and one test commit, not seven.
            val changedCategories = HashSet<String>()
            for (file in commit.files) {
                val category = lookup.categoryOf(file.pathNow)
                changedCategories += category
                byCategory.getOrPut(category) { ChangeTally() }.apply {
                    paths += file.pathNow
                    added += file.added
                    removed += file.removed
                }

                // Language rollup: only files of the code and test categories with a known language take part.
                val extension = codeMap.files[file.pathNow]?.language
                if (extension != null && (category == "code" || category == "test")) {
                    byLanguage.getOrPut(extension) { ChangeTally() }.apply {
                        paths += file.pathNow
                        added += file.added
                        removed += file.removed
                    }
                }

                // The path-pattern bucket for this file; every file rolls into exactly one.
                byPathCategory.getOrPut(PathClassifier.classify(file.pathNow, lookup).name) { ChangeTally() }.apply {
                    paths += file.pathNow
                    added += file.added
                    removed += file.removed
                }

                // First-seen and last-seen change per path, for the created / modified / deleted tally.
                firstChange.putIfAbsent(file.pathNow, file)
                // putIfAbsent keeps the earliest change in the order of history.commits and the
                // plain put keeps the latest, so one path seen once holds the same change in both
                // maps.
                lastChange[file.pathNow] = file
            }

            // Commits touching code (the test-follow-up denominator), and the subset that also touched a test
            // (the numerator).
            if ("code" in changedCategories) {
                codeCommits++
                if ("test" in changedCategories) {
                    testCommits++
                }
            }
        }

        // The whole-codebase total — every category's churn summed — each type's slice is measured against.
        val codebaseTotal = byCategory.values.sumOf { it.added + it.removed }

        // The created / modified / deleted tally — one entry per changed file: deleted when its first-seen change is a
        // deletion, created when its first-seen change is not a deletion and its last-seen one is an addition, else
        // modified. The three sum to the changed file total.
        val deleted = firstChange.values.count { it.status == "deleted" }
        /**
         * getValue cannot miss, since every path put into firstChange was also put into
         * lastChange. Example: a path seen as added, then modified, counts as modified; seen only
         * once as added, it counts as created; first seen deleted, it counts as deleted even if
         * added again later.
         */
        val added = firstChange.entries.count { (path, change) ->
            change.status != "deleted" && lastChange.getValue(path).status == "added"
        }
        /**
         * Created requires a first change that is not a deletion, so it never overlaps deleted,
         * and the remainder keeps the three counts summing to firstChange.size.
         */
        val modified = firstChange.size - added - deleted

        // Coverage and the author's person card.
        val coverage = history.repository.coverage
        val authorLine = history.author

        // A work row per category, sorted by churn descending with files descending as the tie-breaker, then id
        // ascending for full determinism.
        val fileKind = byCategory.map { (category, tally) ->
            WorkKind(
                id = category,
                label = CATEGORY_LABELS[category] ?: category,
                files = tally.paths.size,
                added = tally.added,
                removed = tally.removed,
                share = OwnershipCalculator.percent(tally.added + tally.removed, codebaseTotal),
            )
        }.sortedWith(
            compareByDescending<WorkKind> { it.added + it.removed }
                .thenByDescending { it.files }
                .thenBy { it.id },
        )

        // A work row per resolved source language, sorted by churn descending, then id ascending.
        val languageTotal = byLanguage.values.sumOf { it.added + it.removed }
        /**
         * Language shares are measured against languageTotal, the code and test churn with a known
         * language, not against codebaseTotal.
         */
        val language = byLanguage.map { (extension, tally) ->
            WorkKind(
                id = extension,
                label = extension.replaceFirstChar { it.uppercase() },
                files = tally.paths.size,
                added = tally.added,
                removed = tally.removed,
                share = OwnershipCalculator.percent(tally.added + tally.removed, languageTotal),
            )
        }.sortedWith(
            compareByDescending<WorkKind> { it.added + it.removed }
                .thenBy { it.id },
        )

        // Expertise areas: the author's bucketed paths ranked by effort — churn over the window (each path's
        // added + removed summed across the commits that carried it) — so area[0] is where they most concentrate and each
        // area lists its three most-changed paths first.
        val expertiseTotal = byPathCategory.values.sumOf { it.added + it.removed }
        /**
         * Per-path churn only orders topPaths within an area, with ties broken by path ascending.
         */
        val churn = HashMap<String, Int>().also { totals ->
            for (commit in history.commits) {
                for (file in commit.files) totals.merge(file.pathNow, file.added + file.removed, Int::plus)
            }
        }
        // One area per root category the author touched, sorted by churn descending, then id ascending.
        val areas = PathClassifier.categories.mapNotNull { category ->
            val tally = byPathCategory[category.name] ?: return@mapNotNull null
            // Only names in PathClassifier.categories produce an area; a bucket under any other name
            // still counts in expertiseTotal.
            ExpertiseArea(
                id = category.name,
                label = category.label,
                files = tally.paths.size,
                added = tally.added,
                removed = tally.removed,
                sharePercent = OwnershipCalculator.percent(tally.added + tally.removed, expertiseTotal),
                description = "By ${category.description}.",
                topPaths = tally.paths
                    .sortedWith(compareByDescending<String> { churn[it] ?: 0 }.thenBy { it })
                    .take(3),
            )
        }.sortedWith(
            compareByDescending<ExpertiseArea> { it.added + it.removed }.thenBy { it.id },
        )

        // The test-follow-up habit: the codebase test share (passed in, else computed by the tests mapper) plus the
        // share of the author's own code commits that co-changed test files.
        val codebaseShare = share ?: CodebaseTestsMapper.build(history.repository, codeMap).share
        /**
         * Example: 10 commits touching code, 4 of which also touched tests, give percent(4, 10).
         */
        val followUpPercent = OwnershipCalculator.percent(testCommits, codeCommits)

        /**
         * createdCount receives the created file count, not a line count.
         */
        return AuthorWorkResponse(
            coverage = coverage,
            author = authorLine,
            kinds = fileKind,
            newFiles = added,
            changedFiles = modified,
            deletedFiles = deleted,
            codeCommits = codeCommits,
            withTests = testCommits,
            testShare = followUpPercent,
            teamTestShare = codebaseShare,
            languages = language,
            areas = areas,
        )
    }

    // Display labels for the file-kind categories.
    private val CATEGORY_LABELS = mapOf(
        "code" to "Code",
        "test" to "Tests",
        "doc" to "Docs",
        "config" to "Config",
        "infra" to "Infra",
        "data" to "Data",
        "other" to "Other",
    )

}
