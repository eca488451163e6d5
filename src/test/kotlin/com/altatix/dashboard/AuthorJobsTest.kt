/*
 * Checks the author-card jobs of one shared DefaultDashboardManager against a seven-commit
 * repository that the companion object builds once, and every expected number is traced from those
 * commits. The store helper writes files, stages them and commits with author and committer dated
 * whole days plus one hour before ManagerFixture.NOW. The shas map ties each commit subject to its
 * full id for the commit-detail test. All tests read the same repository and manager, so none may
 * alter them, and the manager is closed once after all of them.
 */
package com.altatix.dashboard

import app.dashboard.ApiException
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneOffset
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.AfterAll

/**
 * Jobs 17–30 (the author cards) through the manager, on a repository of three authors: Ana's fix of Bo's
 * lines, Cy's rewrite of Ana's lines and Ana's commit with an assistant co-author.
 */
class AuthorJobsTest {
    private val range = DashboardRange.ALL

    @Test
    fun `authors match name, e-mail or login`() = runBlocking {
        val found = manager.authors(range, "a", 1)
        assertEquals(listOf(ANA) to (2 to 3), found.authors.map { it.id } to (found.more to found.total))
        assertEquals(listOf(CY), manager.authors(range, "diaz", 5).authors.map { it.id })
    }

    @Test
    fun `summary counts the author against the repository`() = runBlocking {
        val summary = manager.authorSummary(range, ANA)
        // Worked: the seven commits add 11+8+8+3+2+5+2 = 39 lines and remove 6 (Cy 3, Ana's fix 2,
        // Ana's last commit 1). Ana created four files, and her longest run of consecutive days is
        // two, five and four days back.
        assertEquals(listOf(7, 39, 6, 4, 2), listOf(summary.commitsAll, summary.addedAll, summary.removedAll, summary.newFiles, summary.longestStreak))
        assertEquals(11 to 5, summary.points.size to summary.points.sumOf { it.commits })
    }

    @Test
    fun `rhythm is the author's own hours and days`() = runBlocking {
        val rhythm = manager.authorRhythm(range, ANA)
        // Every commit sits at 11:00 UTC. One of Ana's five falls on a Saturday, giving 20 percent
        // weekend. All commits use the UTC offset, so one timezone.
        assertEquals(listOf(1, 11, 20, 1), listOf(rhythm.busiestDay, rhythm.busiestHour, rhythm.weekend, rhythm.timezones))
    }

    @Test
    fun `footprint gives the modules with their roles`() = runBlocking {
        val footprint = manager.authorFootprint(range, ANA)
        assertEquals(
            listOf("shop" to "top", "pay" to "top", "" to "sole"),
            footprint.modules.map { it.id to it.role },
        )
        val shop = footprint.modules.first()
        // In shop Ana made 3 of the module's 4 commits (Cy made the fourth), so share 75. She
        // added 10+8+1 = 19 lines, removed 1, and touched Cart.kt and CartTest.kt.
        assertEquals(listOf(3, 4, 75, 19, 1, 2), listOf(shop.commits, shop.areaCommits, shop.share, shop.added, shop.removed, shop.files))
        // Only Ana touched the root module, through README.md, so it is her one sole area; she
        // leads both shop and pay.
        assertEquals(1 to 2, footprint.soleAreas to footprint.topAreas)
    }

    @Test
    fun `work splits files by kind and counts tested code commits`() = runBlocking {
        val work = manager.authorWork(range, ANA)
        assertEquals(listOf("code", "test", "doc"), work.kinds.map { it.id })
        assertEquals(listOf(4, 1, 0), listOf(work.newFiles, work.changedFiles, work.deletedFiles))
        // All five of Ana's commits touch code, and only the cart-tests commit also touches a
        // test: 1 of 5 gives 20. Across the team, 1 of 7 commits gives 14.
        assertEquals(listOf(5, 1, 20, 14), listOf(work.codeCommits, work.withTests, work.testShare, work.teamTestShare))
    }

    @Test
    fun `impact ranks the author's code files by commits, fan-in and lines`() = runBlocking {
        val impact = manager.authorImpact(range, ANA, 2)
        assertEquals(listOf("shop/Cart.kt" to 72L, "pay/Checkout.kt" to 12L), impact.spots.map { it.path to it.score })
        // Her code files are Cart.kt, Price.kt and Checkout.kt; with a limit of two, one is left
        // as more, and only Checkout.kt is hers alone.
        assertEquals(listOf(1, 3, 1, 3, 3), listOf(impact.more, impact.files, impact.soleFiles, impact.hotSpots, impact.hotSpotsOf))
    }

    @Test
    fun `collaborators are who changed the author's files`() = runBlocking {
        val together = manager.authorCollaborators(range, ANA, 8)
        assertEquals(listOf("Bo Chen" to "pay", "Cy Diaz" to "shop"), together.people.map { it.name to it.areaId })
        // Of Ana's five files, README.md, CartTest.kt and Checkout.kt were changed by no one else.
        assertEquals(3 to 5, together.aloneFiles to together.files)
    }

    @Test
    fun `commits are paged and filtered by kind, area and path`() = runBlocking {
        suspend fun subjects(offset: Int, limit: Int, dir: String? = null, path: String? = null, kind: String? = null) =
            manager.authorCommits(range, ANA, offset, limit, dir, path, kind).commits.map { it.subject }
        val page = manager.authorCommits(range, ANA, 1, 2, null, null, null)
        assertEquals(listOf(FIX, TESTS) to 1, page.commits.map { it.subject } to page.truncatedCount)
        assertEquals(listOf(FIX), subjects(0, 10, kind = "fix"))
        assertEquals(listOf(CHECKOUT), subjects(0, 10, kind = "ai"))
        assertEquals(listOf(CART), subjects(0, 10, kind = "reworked"))
        // The dir filter is passed with slashes on both sides and keeps the three commits under
        // pay/, newest first.
        assertEquals(listOf(READS, CHECKOUT, FIX), subjects(0, 10, dir = "/pay/"))
        assertEquals(listOf(TESTS), subjects(0, 10, path = "shop/CartTest.kt"))
    }

    @Test
    fun `commit detail names the assistant and a short sha is refused`() = runBlocking {
        // A seven-character prefix of the full sha is accepted, and the Co-authored-by trailer in
        // the checkout commit's message fills agent and byAgent.
        val detail = manager.commitDetail(range, shas.getValue(CHECKOUT).take(7), 10)
        assertEquals(listOf(ANA, "Claude", true), listOf(detail.author, detail.agent, detail.byAgent))
        assertEquals(listOf("pay/Checkout.kt" to "added"), detail.files.map { it.path to it.status })
        // A three-character prefix is refused with DASHBOARD_NO_COMMIT and status 400.
        val error = runCatching { manager.commitDetail(range, "abc", 10) }.exceptionOrNull() as ApiException
        assertEquals("DASHBOARD_NO_COMMIT" to 400, error.code to error.status)
    }

    @Test
    fun `rework credits removed lines to the commit that wrote them`() = runBlocking {
        val rework = manager.authorRework(range, ANA, 10)
        assertEquals(
            listOf(28, 4, 14, 1, 3, 3, 4, 0, 15, 2, 2, 1),
            with(rework) { listOf(written, reworked, reworkedShare, bySelf, byOthers, within7, within30, fixed, teamReworkedShare, reworksOthers, fixesOthers, fixCommits) },
        )
        assertEquals(listOf("Claude") to (0 to 17), rework.aiTools to (rework.aiReworkedShare to rework.otherReworkedShare))
        val cart = rework.reworkedCommits.single()
        // The cart commit added 11 lines and lost 4 of them (36 percent), 3 to Cy, the first
        // removal coming four days later.
        assertEquals(listOf(CART, 11, 4, 3, 36, 4), listOf(cart.subject, cart.added, cart.reworked, cart.byOthers, cart.share, cart.firstAfterDays))
        assertEquals(7 to 0, rework.traced to rework.skipped)
    }

    @Test
    fun `scores judge an author with five commits and no one with fewer`() = runBlocking {
        val scores = manager.authorScores(range, ANA)
        assertEquals(
            listOf("durability" to 86, "reliability" to 100, "testing" to 20, "craft" to 100, "ownership" to 78,
                "impact" to 100, "collaboration" to 40, "consistency" to 45, "ai" to null),
            scores.scores.map { it.id to it.score },
        )
        assertEquals(71, scores.overall)
        assertEquals("Fewer than 5 commits in this range: too few to score.", manager.authorScores(range, BO).note)
    }

    @Test
    fun `compare puts two authors side by side`() = runBlocking {
        val compare = manager.authorCompare(range, ANA, BO)
        // Both worked in pay, Ana in three commits and Bo in one, and Price.kt is the one file
        // they share.
        assertEquals(listOf(Triple("pay", 3, 1)), compare.sharedAreas.map { Triple(it.id, it.left, it.right) })
        assertEquals(1, compare.sharedFiles)
        // Ana's aiShare is her one assisted commit out of five.
        assertEquals(listOf(71, 14, 20), listOf(compare.a.overall, compare.a.reworkedShare, compare.a.aiShare))
        // Bo has one commit, so his overall is null; he wrote 8 lines and lost 2 of them to Ana's
        // fix, 25 percent.
        assertEquals(listOf(null, 8, 25), listOf(compare.b.overall, compare.b.written, compare.b.reworkedShare))
    }

    @Test
    fun `team gives members, modules, pairs and moves`() = runBlocking {
        val team = manager.team(range, listOf(ANA, BO, CY))
        val ana = team.members.first()
        // Ana spans three modules: sole in the root one and on top in shop and pay.
        assertEquals(listOf(20, 3, 1, 2, 60), listOf(ana.tested, ana.modules, ana.sole, ana.top, ana.focus))
        val shop = team.modules.single { it.id == "shop" }
        // shop has commits from Ana and Cy, four in all, and Ana's three of them leave a bus
        // factor of one.
        assertEquals(listOf(4, 2, 1), listOf(shop.commits, shop.people, shop.busFactor))
        assertEquals("Ana Lima", shop.topName)
        // Each pair shares one file: Price.kt with Bo and Cart.kt with Cy.
        assertEquals(listOf(Triple(ANA, BO, 1), Triple(ANA, CY, 1)), team.pairs.map { Triple(it.a, it.b, it.sharedFiles) })
        assertEquals(listOf("load" to listOf(ANA)), team.moves.map { it.kind to it.people })
    }

    @Test
    fun `team scores score each member from their own history`() = runBlocking {
        val scored = manager.teamScores(range, listOf(ANA, BO)).people
        assertEquals(listOf(71, 28, 14, 20), with(scored[0]) { listOf(overall, attempts, reworked, ai) })
        // The per-member figures match the single-author cards: Ana wrote 28 lines with 14 percent
        // reworked and 20 percent assisted, and Bo wrote 8 with 25 and 0.
        assertEquals(listOf(null, 8, 25, 0), with(scored[1]) { listOf(overall, attempts, reworked, ai) })
    }

    @Test
    fun `an unknown author is no one, with empty cards`() = runBlocking {
        val summary = manager.authorSummary(range, "nobody@example.com")
        // An unknown e-mail is echoed back as the person's id with no commits instead of being
        // refused.
        assertEquals("nobody@example.com" to 0, summary.person.id to summary.points.sumOf { it.commits })
        assertNull(manager.authorScores(range, "nobody@example.com").overall)
    }

    companion object {
        private val root: Path = createTempDirectory("author-jobs")
        /**
         * Built once for the whole class, so every test reads the same history.
         */
        private val repository = store(Files.createDirectory(root.resolve("store")))
        // One manager for every job, as the start keeps one.
        private val manager = ManagerFixture.manager(repository, root.resolve("home"))
        /**
         * Keys are each message's first line, so the checkout commit, whose message also carries a
         * trailer, is found under CHECKOUT.
         */
        private val shas = Git.open(repository.toFile()).use { git -> git.log().call().associate { it.shortMessage to it.name } }

        @JvmStatic
        @AfterAll
        fun close() = manager.close()

        private const val ANA = "ana@example.com"
        private const val BO = "bo@example.com"
        private const val CY = "cy@example.com"
        private const val CART = "Add the shopping cart"
        private const val TESTS = "Test the cart totals"
        private const val FIX = "Fix the price rounding bug"
        private const val CHECKOUT = "Add the checkout flow"
        private const val READS = "Checkout reads the cart"

        /** Seven commits over ten days before the managers' clock; see the class comment. */
        private fun store(dir: Path): Path {
            Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call().use { git ->
                fun commit(daysAgo: Long, who: String, message: String, vararg files: Pair<String, List<String>>) {
                    for ((path, lines) in files) {
                        Files.createDirectories(dir.resolve(path).parent)
                        Files.writeString(dir.resolve(path), lines.joinToString("\n", postfix = "\n"))
                        git.add().addFilepattern(path).call()
                    }
                    val email = who.substringBefore(' ').lowercase() + "@example.com"
                    // Dated whole days plus one hour before NOW in UTC, which puts each commit at
                    // 11:00 on its day.
                    val ident = PersonIdent(who, email, ManagerFixture.NOW.minusSeconds(daysAgo * 86_400 + 3_600), ZoneOffset.UTC)
                    git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).setSign(false).call()
                }
                // Ten lines: the package line, then c2 to c10.
                val cart = listOf("package shop") + (2..10).map { "val c$it = $it" }
                val price = (1..8).map { "val p$it = $it" }
                // Five lines: an import of shop.Cart, then k2 to k5.
                val checkout = listOf("import shop.Cart") + (2..5).map { "val k$it = $it" }
                commit(10, "Ana Lima", CART, "shop/Cart.kt" to cart, "README.md" to listOf("# Store"))
                commit(9, "Bo Chen", "Add the price table", "pay/Price.kt" to price)
                commit(8, "Ana Lima", TESTS, "shop/CartTest.kt" to (1..6).map { "val t$it = $it" }, "shop/Cart.kt" to cart + listOf("val c11 = 11", "val c12 = 12"))
                // Cy rewrites three of Ana's lines; Ana fixes two of Bo's.
                val rewritten = listOf(cart[0], "val x2 = 2", "val x3 = 3", "val x4 = 4") + cart.drop(4) + listOf("val c11 = 11", "val c12 = 12")
                commit(6, "Cy Diaz", "Rewrite the cart totals", "shop/Cart.kt" to rewritten)
                // Replaces Bo's first two lines p1 and p2, leaving p3 to p8.
                commit(5, "Ana Lima", FIX, "pay/Price.kt" to listOf("val q1 = 1", "val q2 = 2") + price.drop(2))
                commit(4, "Ana Lima", "$CHECKOUT\n\nCo-authored-by: Claude <noreply@anthropic.com>", "pay/Checkout.kt" to checkout)
                // Ana rewrites one of her own lines.
                commit(2, "Ana Lima", READS, "pay/Checkout.kt" to checkout + "val k6 = 6",
                    "shop/Cart.kt" to rewritten.take(4) + "val y5 = 5" + rewritten.drop(5))
            }
            return dir
        }
    }
}
