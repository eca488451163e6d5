/*
 * Exercises every agent-log card of AgentLogStore against one shared fixture. The companion init
 * builds it once: a git repository with five commits at fixed times, an uncommitted file in its
 * working tree, and three agent sessions installed for that folder. Each test opens a store whose
 * clock is pinned to NOW and whose zone is UTC, calls one card over the ALL range, and closes it.
 * The expected numbers come from the fixture logs combined with the commits, so tests cross-check
 * each other: the cards test repeats totals from the single-card tests.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentSurvivalGroup
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.DashboardRange.ALL
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent

/**
 * Jobs 42–58 (the agent-log cards) over the readers' two fixture logs plus claude-code-repeat.jsonl (a third
 * session on main asking the greeting question again and repeating "Run the tests with mvn instead" twice), for a
 * repository whose later commits keep, rewrite or never commit the lines the agents wrote.
 */
class AgentLogStoreTest {

    /**
     * Builds a store over the shared folder and agents. The code map loader defaults to returning
     * null, which is the case the layers card reports as not coverable.
     */
    private fun store(codeMap: suspend () -> CodeMap? = { null }) = AgentLogStore(
        folderProvider = { root }, client = DataSource(), tracker = TaskTracker.none(), agents = agents,
        clock = { NOW.toEpochMilli() }, zone = ZoneOffset.UTC, codeMapLoader = codeMap,
    )

    /**
     * Runs one card call on a fresh store and closes it through use, even when the call throws.
     */
    private fun <T> card(block: suspend AgentLogStore.() -> T): T = runBlocking { store().use { it.block() } }

    /**
     * Turns an ISO instant into epoch milliseconds, the unit the cards' times are compared in.
     */
    private fun at(text: String) = Instant.parse(text).toEpochMilli()

    @Test
    fun `42 overview counts sessions, prompts, days, tokens and calls`() {
        val o = card { overview(ALL, null, null) }
        assertEquals(listOf("claude-code", "codex"), o.agents)
        // Three sessions exist, and all three are in view when no agent filter is given; filtering
        // to codex below leaves one in view.
        assertEquals(listOf(3, 3, 9, 4), listOf(o.sessions, o.sessionsInView, o.prompts, o.days))
        assertEquals(22850L to 1120L, o.inputTokens to o.outputTokens)
        // The 3 failures are the two failed Claude Code calls and the one failed Codex call seen
        // in the reader tests.
        assertEquals(listOf(15, 3, 0, 2), listOf(o.calls, o.failed, o.denied, o.interrupted))
        assertEquals(at("2026-03-02T12:00:00Z") to at("2026-03-05T15:10:00Z"), o.firstAt to o.lastAt)
        assertEquals(1, card { overview(ALL, "codex", null) }.sessionsInView)
    }

    @Test
    fun `43 activity buckets prompts, calls, failures and tokens by day`() {
        val a = card { activity(ALL, null, null) }
        assertEquals("day", a.coverage)
        assertEquals(at("2026-03-02T00:00:00Z"), a.dates.first())
        // The five daily buckets run from the day of the first prompt through the clock's day,
        // which has no activity and stays zero.
        assertEquals(listOf(2, 2, 2, 3, 0), a.prompts)
        assertEquals(listOf(5, 3, 4, 3, 0), a.tools)
        assertEquals(listOf(2, 0, 1, 0, 0), a.toolErrors)
        // Tokens per day are input plus output: the buckets sum to 23970, the same as the
        // overview's 22850 input plus 1120 output.
        assertEquals(listOf(14150L, 0L, 9700L, 120L, 0L), a.tokens)
    }

    @Test
    fun `44 layers roll reads and edits onto the code map, and without one are not coverable`() {
        val layers = runBlocking { store { DashboardSource(TreeClient(root)).current() }.use { it.layers(ALL, null, null) } }
        assertEquals(true, layers.coverable)
        // With a code map, all reads, edits and failed edits land in its layers and none stay
        // unmapped. The store below uses the default null loader and reports coverable false.
        assertEquals(listOf(2, 6, 1, 0), listOf(layers.layers.sumOf { it.reads }, layers.layers.sumOf { it.edits }, layers.layers.sumOf { it.failedEdits }, layers.unmapped))
        assertEquals(false, card { layers(ALL, null, null) }.coverable)
    }

    @Test
    fun `45 commands keep the failing shapes with the raw command as example`() {
        val c = card { loadCommands(ALL, null, 15, null) }
        assertEquals(listOf("./gradlew test", "cargo test"), c.commands.map { it.shape })
        // Five command runs fold into two shapes with two failures. Both shapes fit within the
        // limit of 15, so more is zero.
        assertEquals(listOf(5, 2, 0), listOf(c.runs, c.failed, c.more))
        val gradle = c.commands.first()
        // The example is the raw command text, and runs and failedSessions count this shape alone.
        assertEquals(listOf<Any?>("./gradlew test", 1, 1, "FAILURE: Build failed with an exception."), listOf(gradle.example, gradle.runs, gradle.failedSessions, gradle.lastError))
    }

    @Test
    fun `46 cost prices each branch's tokens from the catalog`() {
        val cost = card { agentCost(ALL, null, 15, null) }
        assertEquals(listOf("main", "feature/farewell"), cost.branches.map { it.branch })
        assertEquals(0.016845, cost.branches[0].estimatedCostUsd!!, 1e-9)
        assertEquals(0.0115, cost.branches[1].estimatedCostUsd!!, 1e-9)
        // The total is the sum of the branch costs, 0.016845 plus 0.0115 giving 0.028345. The
        // empty unpricedModels list means every model in the logs had a catalog price.
        assertEquals(0.028345, cost.estimatedCostUsd!!, 1e-9)
        assertEquals(listOf(2, 6), listOf(cost.branches[0].sessions, cost.branches[0].prompts))
        assertEquals(emptyList(), cost.unpricedModels)
    }

    @Test
    fun `47 corrections count labelled turns per area with what the person said`() {
        val c = card { fetchCorrections(ALL, null, 15, null) }
        assertEquals(listOf(6, 2, 1, 2, 2), listOf(c.turns, c.corrected, c.corrections, c.interrupted, c.total))
        assertEquals(mapOf("words" to 1, "stopped" to 1), c.originalTool)
        val src = c.areas.single()
        // The share is a percentage of the area's turns: 2 corrected out of 4 turns gives 50.
        assertEquals(listOf<Any>("src", 4, 2, 50, listOf("no, use mvn test instead")), listOf(src.id, src.turns, src.corrected, src.share, src.said))
    }

    @Test
    fun `48 questions asked in two sessions form one cluster with both answers`() {
        val q = card { questions(ALL, null, 15, null) }
        assertEquals(2, q.totalAsked)
        val cluster = q.clusters.single()
        // The same greeting question asked in two sessions makes one cluster with a count of 2
        // over 2 sessions.
        assertEquals(listOf<Any>("Which greeting should the app use?", 2, 2, listOf("Hello", "Hi")), listOf(cluster.example, cluster.count, cluster.sessions, cluster.options))
        // Each session chose a different option, so each answer is tallied once.
        assertEquals(listOf("Hello" to 1, "Hi" to 1), cluster.answers.map { it.text to it.count })
    }

    @Test
    fun `49 tools are ranked by calls and cut at the limit`() {
        val t = card { tools(ALL, null, 3, null) }
        // Tools are ranked by call count and cut at the limit of 3; the three shown hold 8 of the
        // 15 calls.
        assertEquals(listOf("Bash" to 3, "shell" to 3, "AskUserQuestion" to 2), t.tools.map { it.tool to it.calls })
        assertEquals(15 to 4, t.totalCalls to t.more)
    }

    @Test
    fun `50 errors are grouped by kind`() {
        val e = card { errors(ALL, null, null) }
        assertEquals(15 to 3, e.total to e.failed)
        // Each failed call falls into one error kind, listed with the tools that produced it.
        assertEquals(listOf("no-command", "not-found", "runtime"), e.kinds.map { it.id })
        assertEquals(listOf(listOf("shell"), listOf("Edit"), listOf("Bash")), e.kinds.map { it.tools })
    }

    @Test
    fun `51 rhythm maps prompts on the week and counts compactions`() {
        val r = card { rhythm(ALL, null, null) }
        assertEquals(listOf(3, 9), listOf(r.sessions, r.prompts))
        // Each row of hours is one weekday, and index 12 is the noon hour in UTC, where 7 of the 9
        // prompts fall.
        assertEquals(listOf(2, 2, 2, 1, 0, 0, 0), r.hours.map { it[12] })
        assertEquals(3 to 12, r.busiestDay to r.busiestHour)
        // The two compactions are one from each reader log, and toolsPerTurnMax matches the three
        // calls Claude Code made in its first turn.
        assertEquals(listOf(2, 2, 3), listOf(r.compactions, r.compactedSessions, r.toolsPerTurnMax))
    }

    @Test
    fun `52 prompts repeated three times in two sessions form a cluster`() {
        val p = card { fetchPrompts(ALL, null, 15, null) }
        assertEquals(9, p.total)
        val cluster = p.clusters.single()
        assertEquals(listOf<Any>("Run the tests with mvn instead", 3, 2), listOf(cluster.example, cluster.count, cluster.sessions))
        assertEquals(at("2026-03-04T12:05:00Z") to at("2026-03-05T15:10:00Z"), cluster.firstAt to cluster.lastAt)
    }

    @Test
    fun `53 survival follows the agents' lines through the later commits`() {
        val s = card { fetchSurvival(ALL, null, 15, null) }
        // The outcomes split every agent-written line: 6 kept, 1 uncommitted, 2 rewritten soon, 0
        // rewritten and 1 dropped add up to the 10 lines.
        assertEquals(listOf(10, 6, 1, 2, 0, 1), s.overall.counts())
        // The same split holds per branch, with 7 lines on main and 3 on feature/farewell making
        // the 10 overall.
        assertEquals(mapOf("main" to listOf(7, 4, 1, 1, 0, 1), "feature/farewell" to listOf(3, 2, 0, 1, 0, 0)), s.byBranch.associate { it.id to it.counts() })
        // Paths are ordered by line count, 5, 3 and 2, again summing to 10. CHANGELOG.md is
        // counted although it was never committed.
        assertEquals(listOf("src/App.kt" to 5, "README.md" to 3, "CHANGELOG.md" to 2), s.byPath.map { it.id to it.lines })
        assertEquals(0, s.unknown)
    }

    @Test
    fun `54 range counts the agents' share of the lines added between two commits`() {
        val r = card { loadRange(base, "HEAD") }
        // From the first commit to HEAD, 7 lines were added, 4 in src/App.kt and 3 in README.md.
        // Of these, 6 were written by the agents, 3 in each file.
        assertEquals(7 to 6, r.totals to r.agentAdded)
        assertEquals(listOf("claude-code", "codex"), r.agents)
        assertEquals(mapOf("src/App.kt" to (4 to 3), "README.md" to (3 to 3)), r.files.associate { it.path to (it.added to it.agent) })
        // Survival here is grouped by area, src and the root folder with an empty id, 5 lines
        // each.
        assertEquals(mapOf("src" to listOf(5, 3, 0, 2, 0, 0), "" to listOf(5, 3, 1, 0, 0, 1)), r.survival.associate { it.id to it.counts() })
        // An unknown commit fails with an ApiException of status 404 rather than yielding an empty
        // range.
        assertEquals(404, assertFailsWith<ApiException> { card { loadRange("no-such-commit", "HEAD") } }.status)
    }

    @Test
    fun `55 cards load all ten cards together`() {
        val cards = card { loadCards(ALL, null, null) }
        // Each value repeats a total checked by a single-card test: 3 sessions, 1 failed edit, 2
        // command shapes, 2 branches and 10 survival lines.
        assertEquals(listOf(3, 1, 2, 2, 10), listOf(cards.overview.sessions, cards.edits.failed, cards.commands.commands.size, cards.cost.branches.size, cards.survival.overall.lines))
    }

    @Test
    fun `56 packages count file calls and sessions per area`() {
        val p = card { listPackages(ALL, null) }
        // The root area has an empty id and the label (root). src holds 6 file calls from 2
        // sessions.
        assertEquals(listOf(listOf<Any>("src", "src", 6, 2), listOf<Any>("", "(root)", 2, 1)), p.packages.map { listOf(it.id, it.label, it.calls, it.sessions) })
    }

    @Test
    fun `57 files tally reads, edits and writes per path`() {
        val f = card { listFiles(ALL, null, 15, null) }
        assertEquals(listOf("src/App.kt", "CHANGELOG.md", "README.md"), f.files.map { it.path })
        val app = f.files.first()
        // The order is reads, edits, writes, failed edits and sessions; exists is true because
        // src/App.kt is in the working tree.
        assertEquals(listOf(2, 4, 0, 1, 2), listOf(app.reads, app.edits, app.writes, app.editsFailed, app.sessions))
        assertEquals(true, app.exists)
    }

    @Test
    fun `58 edit failures are counted per file and kind`() {
        val e = card { listEditFailures(ALL, null, 15, null) }
        // All 6 edits, the 1 failure among them, are on src/App.kt, so it is the only file listed,
        // with its not-found kind and message.
        assertEquals(6 to 1, e.edits to e.failed)
        val app = e.failures.single()
        assertEquals(listOf<Any?>("src/App.kt", 4, 1, mapOf("not-found" to 1), 4, "String to replace not found in file."), listOf(app.path, app.edits, app.failed, app.kinds, app.lines, app.lastError))
    }

    @Test
    fun `no open folder answers 404`() {
        // A folder provider that returns null leaves nothing to read, and the store answers with
        // an HttpStatusException of status 404.
        val noFolder = AgentLogStore({ null }, DataSource(), TaskTracker.none(), agents = agents)
        assertEquals(404, assertFailsWith<HttpStatusException> { runBlocking { noFolder.overview(ALL, null, null) } }.status)
    }

    /**
     * Flattens a survival group into the order the assertions use.
     */
    private fun AgentSurvivalGroup.counts() =
        listOf(lines, kept, uncommitted, rewrittenSoon, rewritten, dropped)

    companion object {
        // A fixed clock for every store, set after the last commit and the last session, so no
        // activity falls in the future.
        private val NOW: Instant = Instant.parse("2026-03-06T00:00:00Z")
        // All tests share this folder, which is resolved to its real path before the repository
        // and the logs are made from it.
        private val root: Path = Files.createTempDirectory("agent-repo").toRealPath()
        private val agents: List<Agent>
        private val base: String

        // Every later version of src/App.kt keeps VERSION and GREET, so those lines stay unchanged
        // through the history while the lines after them change.
        private const val VERSION = "const val VERSION = \"1.0.0\"\n"
        private const val GREET = "fun greet(name: String) = \"Hello, \$name\"\n"

        init {
            Git.init().setDirectory(root.toFile()).setInitialBranch("main").call().use { git ->
                fun commit(at: String, vararg files: Pair<String, String>): String {
                    files.forEach { (path, text) -> root.resolve(path).createParentDirectories().writeText(text) }
                    git.add().addFilepattern(".").call()
                    val who = PersonIdent("Dev", "dev@example.com", Instant.parse(at), ZoneOffset.UTC)
                    return git.commit().setMessage("at $at").setAuthor(who).setCommitter(who).call().name
                }
                // base is the first commit, the start of the range the range test checks.
                base = commit("2026-03-01T10:00:00Z", "src/App.kt" to "fun main() {}\n")
                commit("2026-03-02T13:00:00Z", "src/App.kt" to VERSION + GREET + "fun main() { println(greet(\"world\")) }\n")
                commit("2026-03-03T13:00:00Z", "README.md" to "# Greeter\nThe app greets the world with Hi.\nRun it with mvn exec:java.\n")
                commit("2026-03-04T13:00:00Z", "src/App.kt" to VERSION + GREET + "fun farewell(name: String) = \"Goodbye, \$name\"\nfun main() { println(farewell(\"world\")) }\n")
                // Only the farewell text changes, so the line added one commit earlier is
                // rewritten a day later.
                commit("2026-03-05T13:00:00Z", "src/App.kt" to VERSION + GREET + "fun farewell(name: String) = \"Bye for now, \$name\"\nfun main() { println(farewell(\"world\")) }\n")
            }
            // Written by the agent and never committed; its second line is gone since.
            root.resolve("CHANGELOG.md").writeText("# Changes\n")
            // The reader fixtures go under one temporary home. The repeat log is copied into the
            // same Claude Code project folder under a third session id, so the Claude Code reader
            // sees two sessions for this folder.
            val home = Files.createTempDirectory("agent-homes")
            agents = AgentLogFixtures.install(root, home)
            AgentLogFixtures.copy(
                "claude-code-repeat.jsonl", root,
                ClaudeCodeAgent.projectDir(home.resolve("claude"), root).resolve("c1a0de00-0000-4000-8000-000000000003.jsonl"),
            )
        }
    }
}
