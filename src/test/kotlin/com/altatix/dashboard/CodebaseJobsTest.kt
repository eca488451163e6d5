/*
 * Checks the codebase-card jobs over the fixture's sample repository, mostly for the full range
 * and the seven-day range. The branch test opens its own manager under a separate home, because
 * selectBranch changes what the cards count. The other tests only read, so they share the
 * companion's manager, which is closed once after all tests.
 */
package com.altatix.dashboard

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll

/**
 * Jobs 1–16 (the codebase cards) through the manager, on [ManagerFixture.sampleRepository]: on main, Ana's
 * commits 8, 5 and 1 days ago (Cart.kt and README, CartTest.kt, Cart.kt and Price.kt) and Bo's 6 and 3 days
 * ago (Price.kt, then "Fix rounding in prices"); the 7-day range leaves out the first commit.
 */
class CodebaseJobsTest {
    private val all = DashboardRange.ALL
    private val week = DashboardRange.WEEK

    @Test
    fun `branches list the trunk first`() = runBlocking {
        val branches = manager.branches()
        assertEquals(listOf("main", "feature") to "main", branches.branches to branches.chosen)
    }

    @Test
    fun `a chosen branch is counted by the cards and a blank one resets`() = runBlocking {
        ManagerFixture.manager(repository, root.resolve("home-branch")).use { m ->
            assertEquals("feature", m.selectBranch("feature").chosen)
            // feature holds main's five commits plus Bo's discount commit, six in all; a blank
            // name returns to main and its five.
            assertEquals(6, m.pulse(all).commits)
            assertEquals("main" to 5, m.selectBranch(" ").chosen to m.pulse(all).commits)
        }
    }

    @Test
    fun `pulse counts commits, authors and lines per day`() = runBlocking {
        val pulse = manager.pulse(week)
        // The seven days run from six days back to today, with commits six, five, three and one
        // day ago.
        assertEquals(listOf(1, 1, 0, 1, 0, 1, 0), pulse.series.map { it.commits })
        // Lines added in the week: Price.kt 9, CartTest.kt 7, the rounding fix 1, then 2 and 1 in
        // the last commit, 20 in all, across three files.
        assertEquals(listOf(4, 2, 20, 3), listOf(pulse.commits, pulse.authors, pulse.linesAdded, pulse.files))
    }

    @Test
    fun `hot spots rank code files by changes, fan-in and lines`() = runBlocking {
        val hot = manager.hotSpots(all, 1)
        assertEquals(listOf("src/shop/Price.kt" to 33L), hot.spots.map { it.path to it.score })
        // Price.kt changed in three commits by both authors; with a limit of one, Cart.kt is left
        // as more.
        assertEquals(listOf(3, 2, 1), listOf(hot.spots[0].changes, hot.spots[0].authors, hot.more))
    }

    @Test
    fun `areas count created and modified files per module`() = runBlocking {
        val src = manager.areas(week).areas.first()
        // In the week src saw three commits (the test commit lies under test/); Price.kt was
        // created, Cart.kt only modified, and 9+1+2+1 = 13 lines were added.
        assertEquals(listOf("src", 3, 1, 1, 13), listOf(src.id, src.commits, src.createdFiles, src.modifiedFiles, src.added))
    }

    @Test
    fun `ownership gives each module's commit shares`() = runBlocking {
        val ownership = manager.ownership(week)
        val src = ownership.areas.single { it.id == "src" }
        // Bo made two of the three weekly commits in src; test, touched only by Ana, is the sole
        // area.
        assertEquals(listOf("Bo Chen" to 67, "Ana Lima" to 33), src.top.map { it.name to it.share })
        assertEquals(2 to 1, ownership.authors to ownership.soleAreas)
    }

    @Test
    fun `tests count code commits that also touch a test`() = runBlocking {
        val tests = manager.tests(all)
        // The four code commits never touch a test, and the one test commit holds no code.
        assertEquals(listOf(4, 0, 0), listOf(tests.commits, tests.withTests, tests.share))
    }

    @Test
    fun `commit sizes bin the commits by changed lines`() = runBlocking {
        val sizes = manager.commitSizes(all)
        assertEquals(listOf(4, 1, 0, 0, 0, 0), sizes.bins.map { it.count })
        // Changed lines per commit are 14, 9, 7, 1 and 3, so the median is 7.
        assertEquals(listOf(5, 7, 9), listOf(sizes.totalCommits, sizes.medianSize, sizes.p90Size))
    }

    @Test
    fun `contributors give the top persons' daily series`() = runBlocking {
        val contributors = manager.contributors(all, 1)
        // Nine days run from Ana's first commit to today. The single shown person is Ana, with
        // commits eight, five and one day back, and Bo is hidden.
        assertEquals(listOf(1, 0, 0, 1, 0, 0, 0, 1, 0), contributors.persons.single().commits)
        assertEquals(9 to 1, contributors.dateEpochs.size to contributors.hiddenPersons)
    }

    @Test
    fun `rhythm places commits by weekday and hour`() = runBlocking {
        val rhythm = manager.rhythm(all)
        // Two of the five main commits fall on a Saturday, giving 40, and all of them sit at 11:00
        // UTC.
        assertEquals(listOf(5, 11, 40, 1), listOf(rhythm.busiestDay, rhythm.busiestHour, rhythm.weekendPercent, rhythm.timezoneCount))
    }

    @Test
    fun `quadrant gives changes and lines per code file`() = runBlocking {
        val quadrant = manager.quadrant(all)
        assertEquals(listOf("src/shop/Price.kt" to 3, "src/shop/Cart.kt" to 2), quadrant.files.map { it.path to it.changes })
        assertEquals(2 to 11, quadrant.medianChanges to quadrant.medianLines)
    }

    @Test
    fun `coupling needs three commits together`() = runBlocking {
        val coupling = manager.coupling(all, 5)
        // No two files changed together in three commits, so there are no pairs, though all five
        // commits are read.
        assertEquals(listOf(0, 5, 5), listOf(coupling.totalPairs, coupling.commitsAnalyzed, coupling.pageSize))
    }

    @Test
    fun `treemap sizes modules by code lines`() = runBlocking {
        val area = manager.treemap(week).areas.single()
        // src's code lines in the week are Cart.kt's 15 and Price.kt's 11.
        assertEquals(listOf("src", 26, 2, 3, 13), listOf(area.id, area.lines, area.fileCount, area.commits, area.additions))
    }

    @Test
    fun `age buckets code files by their last change over the whole history`() = runBlocking {
        val age = manager.age(week)
        // Coverage stays all although the range is a week; both src code files last changed a day
        // ago and fall in the first bucket.
        assertEquals("all" to listOf(2, 0, 0, 0, 0, 0), age.coverage.range to age.buckets.map { it.fileCount })
    }

    @Test
    fun `risk gives each module's bus factor and top contributor`() = runBlocking {
        val risk = manager.risk(week)
        val src = risk.areas.first()
        // Bo holds two of the three weekly src commits, 67 percent.
        assertEquals(listOf("src", 1, "bo@example.com", 67, false, 0), listOf(src.id, src.busFactor, src.soleContributorId, src.soleContributorPct, src.topQuiet, risk.topQuietAreas))
    }

    @Test
    fun `work mix sorts commits into kinds of work`() = runBlocking {
        val mix = manager.workMix(all)
        assertEquals(listOf(3, 1, 0, 1, 0, 0), mix.categories.map { it.total })
    }

    companion object {
        private val root = createTempDirectory("codebase-jobs")
        /**
         * Created once per class under its own temporary root.
         */
        private val repository = ManagerFixture.sampleRepository(Files.createDirectory(root.resolve("shop")))
        // One manager for the read-only jobs, as the start keeps one.
        private val manager = ManagerFixture.manager(repository, root.resolve("home"))

        @JvmStatic
        @AfterAll
        fun close() = manager.close()
    }
}
