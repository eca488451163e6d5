/*
 * Checks what the two agent log readers pull out of the fixture sessions. Each test installs the
 * logs under fresh temporary folders, then lists and loads them through SessionInsights for the
 * repository folder. It compares the resulting SessionFacts field by field. The expected lists
 * mirror the fixture logs entry by entry, so editing a fixture means editing these lists too.
 */
package app.dashboard

import com.altatix.dashboard.agents.SessionFacts
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class AgentLogReadersTest {
    private val root = Files.createTempDirectory("repo")
    private val agents = AgentLogFixtures.install(root, Files.createTempDirectory("agent-homes"))

    /**
     * Lists the logs recorded for root and loads them in one pass. single fails the test unless
     * exactly one session belongs to the given agent, so an extra stray log and a reader that
     * finds nothing both fail here.
     */
    private fun read(agent: String): SessionFacts = runBlocking {
        val insights = SessionInsights(agents, null, CoroutineScope(Dispatchers.IO))
        insights.load(root, insights.listLogs(root)).single { it.agent == agent }
    }

    @Test
    fun `a Claude Code log gives its prompts, tool calls, usage and compaction`() {
        val facts = read("claude-code")
        assertEquals(AgentLogFixtures.CLAUDE_SESSION to "main", facts.sessionId to facts.branch)
        assertEquals("claude-sonnet-4-5-20250929", facts.model)
        // Each list has one entry per prompt in log order, so the second prompt is the correction
        // and the third the interrupt.
        assertEquals(listOf(false, true, false, false, false), facts.prompts.map { it.correction })
        assertEquals(listOf(false, false, true, false, false), facts.prompts.map { it.interrupt })
        // There is one turn number per tool call, so a repeated value means several calls in one
        // turn: turn 0 made three calls, and turn 2 made none.
        assertEquals(listOf(0, 0, 0, 1, 1, 3, 3, 4), facts.tools.map { it.turn })
        assertEquals(listOf("src/App.kt", "src/App.kt", null), facts.tools.take(3).map { it.path })
        // A failed call is named by its command when it has one and by its file path otherwise.
        assertEquals(listOf("./gradlew test", "src/App.kt"), facts.tools.filter { it.failed }.map { it.command ?: it.path })
        assertEquals("String to replace not found in file.", facts.tools[4].error)
        assertEquals(2, facts.tools[1].added.size)
        // The order is input, output, cache read, then cache write tokens.
        assertEquals(listOf(13750L, 400L, 11900L, 1500L), listOf(facts.inputTokens, facts.outputTokens, facts.cacheReadTokens, facts.cacheWriteTokens))
        assertEquals(1, facts.compactions)
        assertEquals(listOf("Hi"), facts.questions.map { it.answer })
    }

    @Test
    fun `a Codex log of the folder gives its prompts, commands, patches, usage and compaction`() {
        val facts = read("codex")
        assertEquals(AgentLogFixtures.CODEX_SESSION to "feature/farewell", facts.sessionId to facts.branch)
        assertEquals("gpt-5-codex", facts.model)
        assertEquals(listOf(false, false, true, false), facts.prompts.map { it.interrupt })
        // Codex calls are sorted into read, edit and command categories, and the turn list below
        // lines up with these entries one by one.
        assertEquals(listOf("read", "edit", "command", "command", "edit"), facts.tools.map { it.category })
        assertEquals(listOf(0, 0, 0, 1, 3), facts.tools.map { it.turn })
        assertEquals(listOf("cargo test"), facts.tools.filter { it.failed }.map { it.command })
        assertEquals(listOf("src/App.kt", "src/App.kt"), facts.tools.filter { it.category == "edit" }.map { it.path })
        assertEquals(listOf(9000L, 700L, 6000L), listOf(facts.inputTokens, facts.outputTokens, facts.cacheReadTokens))
        assertEquals(1, facts.compactions)
    }
}
