/*
 * Tests DashboardBuilder, and the reports built from it, over hand-made commit histories: people
 * merged across emails, date bucketing, commits dated after now, and empty commits. Every builder
 * shares one history across two scope parts and a fixed now at the start of a UTC day, so day
 * offsets in the tests are exact.
 */
package app.dashboard

import com.altatix.dashboard.DashboardRange
import com.altatix.git.GitUser
import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitFileChange
import com.altatix.git.history.GitHistory
import com.altatix.git.scope.GitScope
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals

class DashboardBuilderTest {
    private val day = 86_400_000L
    private val now = LocalDate.of(2026, 3, 30).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * A merge (more than one parent) gets no file changes; any other commit changes one file named
     * after its sha, carrying lines.
     */
    private fun commit(sha: String, author: String, email: String, time: Long, lines: Int = 1, parents: Int = 1) = GitCommit(
        sha, List(parents) { "p$it" }, "change $sha", emptyList(), 0, author, email, time, time, 0,
        if (parents > 1) emptyList() else listOf(GitFileChange("src/$sha.kt", null, "modified", lines, 0, false)),
        true,
    )

    /**
     * user is the configured git user, and all sets the scope's all flag; both parts map to the
     * same history.
     */
    private fun builder(vararg commits: GitCommit, user: GitUser? = null, all: Boolean = false): DashboardBuilder {
        val parts = listOf(GitScope.Part(Path.of("/r/api"), "api"), GitScope.Part(Path.of("/r/web"), "web"))
        val history = GitHistory(commits.toList(), "main", "h", null)
        return DashboardBuilder(
            history, DashboardRange.ALL, now, ZoneOffset.UTC, user, emptyMap(),
            GitScope(parts, all), parts.map { it to history },
        )
    }

    @Test
    fun `merges are left out, one person's emails fold into one key and people are found by any alias`() {
        val b = builder(
            commit("a1", "Ana", "ana@x.com", now - 3 * day),
            commit("a2", "Ana", "ana@x.com", now - 2 * day),
            commit("a3", "ana", "Ana@Work.com", now - day),
            commit("b1", "Bo", "bo@x.com", now - day),
            commit("r1", "root", "one@r.io", now - day),
            commit("r2", "root", "two@r.io", now - day),
            commit("m1", "Ana", "ana@x.com", now, parents = 2),
            user = GitUser("BO@x.com"), all = true,
        )
        // Seven commits minus the one merge leaves 6 counted commits.
        assertEquals(6, b.coverage.commits)
        assertEquals(1, b.coverage.mergeCommits)
        assertEquals(listOf("api", "web"), b.coverage.coverageTags)
        // The placeholder name "root" links nothing, so its two emails stay two people.
        assertEquals(listOf("ana@x.com", "bo@x.com", "one@r.io", "two@r.io"), b.persons.map { it.id })
        // The first person's two addresses fold into one person whose names match apart from case,
        // with the emails lowercased and sorted.
        assertEquals(listOf("ana@work.com", "ana@x.com"), b.persons.first().emails)
        assertEquals(3, b.persons.first().commits)
        // Lookup ignores email case, a blank query falls back to the configured user, and an
        // unknown name still returns a person with no commits.
        assertEquals("ana@x.com", b.findPerson("ANA@work.com")?.id)
        assertEquals("bo@x.com", b.findPerson(" ")?.id)
        assertEquals(0, b.findPerson("Zed")?.commits)
    }

    @Test
    fun `date range buckets by day up to 45 days, by Monday weeks up to 728 and by month beyond`() {
        val end = LocalDate.of(2026, 3, 30)
        val daily = DateRange(end.minusDays(44), end, ZoneOffset.UTC)
        // 45 days, counted inclusively, is the longest span still bucketed by day, one bucket per
        // day.
        assertEquals("day" to 45, daily.granularity to daily.buckets.size)
        val weekly = DateRange(end.minusDays(45), end, ZoneOffset.UTC)
        assertEquals("week", weekly.granularity)
        // One more day switches to weeks, and the first bucket is the Monday on or before the
        // start.
        assertEquals(LocalDate.of(2026, 2, 9), weekly.buckets.first())
        val monthly = DateRange(end.minusDays(740), end, ZoneOffset.UTC)
        // Monthly buckets begin on the first day of the start's month.
        assertEquals("month" to LocalDate.of(2024, 3, 1), monthly.granularity to monthly.buckets.first())
    }

    @Test
    fun `a commit dated after now is left out of the contributors series instead of failing the card`() {
        val b = builder(commit("a1", "Ana", "ana@x.com", now - day), commit("a2", "Ana", "ana@x.com", now + 2 * day))
        val report = ContributorsReport.build(b, 5)
        // The future commit lands in no bucket and raises no error; only the past commit is
        // counted.
        assertEquals(listOf(1, 0), report.totalCommits)
        assertEquals(listOf(1, 0), report.persons.single().commits)
    }

    @Test
    fun `a commit with no changed lines falls in the first size bin`() {
        val sizes = CommitSizeBuilder.buildResponse(
            builder(commit("a1", "Ana", "ana@x.com", now, lines = 0), commit("a2", "Ana", "ana@x.com", now, lines = 12)),
        )
        // The 0-line commit is in the first bin and the 12-line one in the second. Bins summing to
        // totalCommits show that no commit is dropped.
        assertEquals(listOf(1, 1, 0, 0, 0, 0), sizes.bins.map { it.count })
        assertEquals(sizes.totalCommits, sizes.bins.sumOf { it.count })
    }
}
