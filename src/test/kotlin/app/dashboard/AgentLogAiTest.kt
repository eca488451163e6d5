/*
 * Tests the AI-backed agent-log features against a ChatStandIn server: classifying corrections,
 * reading insights and drafting rules. It also tests the note writes into the repository. Each
 * test gets a fresh temporary repository with one commit and fixture agent logs in a separate
 * temporary folder. An AgentLogStore runs over both, and close releases it and the chat server.
 */
package app.dashboard

import com.altatix.client.request.AgentNoteDraftRequest
import com.altatix.client.request.AgentNoteRequest
import com.altatix.codewriter.Author
import com.altatix.dashboard.DashboardRange
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import stubs.ChatStandIn

/** Jobs 59–63 over the fixture logs of a small repository, with the chat stand-in as the model. */
class AgentLogAiTest {
    private val chat = ChatStandIn()
    /**
     * The environment is passed as a map, so the server URL and model name reach AiHandle without
     * the process environment; the draft test expects that model name back.
     */
    private val ai = AiHandle.fromEnvironment(mapOf("DASHBOARD_AI_URL" to chat.url, "DASHBOARD_AI_MODEL" to "stand-in"))
    /**
     * Initializers run in order, so the repository exists before the store below reads root.
     */
    private val root: Path = Files.createTempDirectory("repo").also(::repository)
    private val store = AgentLogStore({ root }, DataSource(), TaskTracker.none(), agents = AgentLogFixtures.install(root, Files.createTempDirectory("homes")))
    private val all = DashboardRange.ALL

    @AfterTest
    fun close() {
        store.close()
        chat.close()
    }

    @Test
    fun `classify stores the model's verdicts and the corrections card counts them`() = runBlocking {
        val before = store.fetchCorrections(all)
        // Classification runs over the whole range, and its result is compared with the
        // corrections read before it ran.
        val after = CorrectionClassifier(store, ai, TaskTracker.none()).classify(all, null, null, 15)
        assertEquals(2 to 0, before.total to after.total)
        // Only Codex's "Run the tests with mvn instead" corrects its turn.
        assertEquals(before.corrected + 1, after.corrected)
        assertEquals(1, after.originalTool["read"])
    }

    @Test
    fun `a reading of the agent cards is written and read back`() = runBlocking {
        val reader = InsightReader(store, ai, null, TaskTracker.none())
        // Before any refresh no reading is stored, so the state is none.
        assertEquals("none", reader.readAgentInsights(all, null, null).state)
        val written = reader.refreshInsights(all, null, null, null)
        val read = reader.readAgentInsights(all, null, null)
        // The stored reading comes back ready, with the headline that refreshInsights returned.
        assertEquals("ready" to written.headline, read.state to read.headline)
        assertTrue(read.insights.isNotEmpty())
    }

    @Test
    fun `a rule is drafted from a failing command`() = runBlocking {
        // The command is chosen by a shape containing gradlew, so the fixture logs must hold one.
        val command = store.loadCommands(all, null, 15, null).commands.first { "gradlew" in it.shape }
        val draft = AgentNoteDrafter(store, ai, TaskTracker.none()).draft(all, null, null, AgentNoteDraftRequest("rule", command.shape, null, null))
        // The draft must be a bullet naming mvn, the build that the repository's pom.xml and
        // README point to.
        assertTrue(draft.text.startsWith("- ") && "mvn" in draft.text, draft.text)
        assertEquals("stand-in", draft.model)
    }

    @Test
    fun `a rule lands in AGENTS md and a skill is created once`() = runBlocking {
        val notes = AgentNoteService(NoteStore { root }, { root })
        notes.addNote(AgentNoteRequest("rule", "- Run the tests with `mvn test`.", "AGENTS.md", null))
        // AGENTS.md, absent from the repository, is created with its heading above the first rule.
        assertEquals("## From agent sessions\n\n- Run the tests with `mvn test`.\n", root.resolve("AGENTS.md").readText())
        notes.addNote(AgentNoteRequest("skill", "---\nname: run-tests\n---\n1. Run `mvn test`.", null, "run-tests"))
        val targets = notes.listTargets()
        assertEquals(listOf("AGENTS.md") to listOf("run-tests"), targets.ruleFiles to targets.skills)
        // A second skill under the same name fails with 409, the conflict status.
        val again = assertFailsWith<ApiException> { notes.addNote(AgentNoteRequest("skill", "---\n1. Again.", null, "run-tests")) }
        assertEquals(409, again.status)
    }

    @Test
    fun `a write built on a stale read is refused`() = runBlocking {
        val notes = NoteStore { root }
        val read = notes.readFile("README.md")
        root.resolve("README.md").writeText("# Changed meanwhile\n")
        // The write carries the version of the earlier read, which no longer matches the file.
        val stale = assertFailsWith<ApiException> { notes.writeFile("README.md", read.text + "- a note\n", read.version, Author.USER) }
        assertEquals(409, stale.status)
        // The refused write leaves the outside change on disk.
        assertEquals("# Changed meanwhile\n", root.resolve("README.md").readText())
    }

    /** A repository holding what the agents' logs worked on, with a Maven build. */
    private fun repository(dir: Path) {
        Files.createDirectories(dir.resolve("src"))
        dir.resolve("src/App.kt").writeText("fun greet(name: String) = \"Hello, \$name\"\nfun main() { println(greet(\"world\")) }\n")
        dir.resolve("README.md").writeText("# Greeter\nThe app greets the world with Hi.\nRun it with mvn exec:java.\n")
        dir.resolve("pom.xml").writeText("<project/>\n")
        // Initialised with main as its first branch, then every file is committed at once.
        Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call().use { git ->
            git.add().addFilepattern(".").call()
            git.commit().setMessage("Greeter").setAuthor("Ana", "ana@example.com").setCommitter("Ana", "ana@example.com").call()
        }
    }
}
