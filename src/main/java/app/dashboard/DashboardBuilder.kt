package app.dashboard

import com.altatix.client.response.dashboard.DashboardCoverage
import com.altatix.client.response.dashboard.Person
import com.altatix.dashboard.DashboardRange
import com.altatix.git.GitUser
import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitHistory
import com.altatix.git.scope.GitScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Another name of [DashboardBuilder] used by the card builders. */
typealias CodebaseHistory = DashboardBuilder

/**
 * Derives the dashboard's coverage block and per-person statistics from one
 * [GitHistory].
 */
class DashboardBuilder(
    val history: GitHistory,
    private val range: DashboardRange,
    val timestamp: Long,
    val zone: ZoneId,
    user: GitUser?,
    val dirBySha: Map<String, String>,
    val scope: GitScope,
    histories: List<Pair<GitScope.Part, GitHistory>>,
) {
    /** The history's commits without merge commits. */
    val commits: List<GitCommit> = history.commits.filter { !it.merge }
    /**
     * Aliases are learned only from non-merge commits, so an author seen only in merges never
     * resolves to a person.
     */
    val resolver = AuthorMap(commits)

    /** The local user's key, resolved from their email. */
    val userKey: String? = user?.let { resolver.resolveKey(it.email) }

    val coverage: DashboardCoverage =
        run {
            /**
             * First parent of the last mainline commit; only reported when
             * dirBySha is empty (a single repository).
             */
            val pinned =
                history.commits
                    .lastOrNull { it.mainline }
                    ?.parents
                    ?.firstOrNull()

            DashboardCoverage(
                branch = history.branch,
                head = history.head,
                range = range.id,
                since = history.since,
                generatedAt = timestamp,
                commits = commits.size,
                mergeCommits = history.commits.size - commits.size,
                pinnedAnchor = pinned.takeIf { dirBySha.isEmpty() },
                // The part dirs, only when the scope covers all parts.
                coverageTags = if (scope.all) histories.map { it.first.dir } else emptyList(),
            )
        }

    /**
     * Grouped by the same key the resolver returns, so group keys, person ids and userKey can be
     * compared directly.
     */
    val commitsByKey by lazy { commits.groupBy { resolver.nameOf(it) } }

    /** All contributors, most commits first. */
    val persons: List<Person> by lazy { buildPersons() }
    private val personsById by lazy { persons.associateBy { it.id } }

    /**
     * Dates use the dashboard zone, so two commits an hour apart around local midnight count as
     * two active days.
     */
    fun dateOf(epochMillis: Long): LocalDate = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()

    /** Same as [dateOf]. */
    fun toLocalDate(epochMillis: Long): LocalDate = dateOf(epochMillis)

    /**
     * Finds a person by handle. A null or blank handle means the local user
     * when known, otherwise the busiest contributor (null when there is none).
     * A handle that matches no contributor yields a zero-commit person keyed
     * by the lowercased handle.
     */
    fun findPerson(query: String?): Person? {
        val trimmed = query?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            // The local user may have no non-merge commits, in which case the busiest contributor
            // is used instead.
            val me = userKey?.let { personsById[it] }
            if (me != null) return me
            return persons.firstOrNull()
        }

        // Route the handle through the same alias resolution the person list uses.
        resolver.resolveKey(trimmed)?.let { personsById[it] }?.let { return it }

        // Unknown contributor: a zero-commit person keyed by the lowercased handle.
        val key = trimmed.lowercase()
        return Person(
            id = key,
            name = trimmed,
            emails = if ('@' in trimmed) listOf(key) else emptyList(),
        )
    }

    /**
     * Callers pass non-empty groups from groupBy; minOf and maxOf below would throw on an empty
     * list.
     */
    private fun buildPerson(key: String, commits: List<GitCommit>): Person {
        val paths = HashSet<String>()
        val dates = HashSet<LocalDate>()
        var added = 0
        var removed = 0
        for (commit in commits) {
            dates.add(dateOf(commit.time))
            for (file in commit.files) {
                // A set, so a path touched by several commits counts once.
                paths.add(file.pathNow)
                added += file.added
                removed += file.removed
            }
        }
        val name = resolver.displayName(key)
        // Ownership is measured against non-merge commits only.
        return Person(
            id = key,
            name = name,
            emails = resolver.aliasesOf(key),
            login = resolver.loginOf(key),
            isLocalUser = key == userKey,
            commits = commits.size,
            share = OwnershipCalculator.percent(commits.size, this.commits.size),
            added = added,
            removed = removed,
            files = paths.size,
            activeDays = dates.size,
            firstCommit = commits.minOf { it.time },
            last = commits.maxOf { it.time },
        )
    }

    /**
     * Ties on commit count fall back to a case-insensitive name, then the id, so the order is
     * stable and the first person is the busiest.
     */
    private fun buildPersons(): List<Person> = commitsByKey.map { (key, commits) -> buildPerson(key, commits) }.sortedWith(
        compareBy<Person> { -it.commits }.thenBy { it.name.lowercase() }.thenBy { it.id },
    )
}
