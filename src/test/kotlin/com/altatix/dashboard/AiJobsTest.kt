/*
 * Runs the AI-backed manager jobs (insights, reviews and chats, plus the event streams of their
 * runs) against a local chat server. Each test uses a fresh sample repository under its own
 * temporary root. Every test opens its own manager with ManagerFixture.manager, passing the models
 * handle built from the server's URL, and closes it through use. The last test also opens one
 * without models to reach the AI-off path. Runs keep their events in the turns database under
 * home, so a later manager on the same home can replay them.
 */
package com.altatix.dashboard

import app.dashboard.AiHandle
import app.dashboard.AiOffException
import app.dashboard.ApiException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import stubs.ChatStandIn

/** Jobs 34–41 (insights, review, chat and their runs' events) against the chat stand-in. */
class AiJobsTest {
    private val root: Path = createTempDirectory("ai-jobs")
    private val repository = ManagerFixture.sampleRepository(Files.createDirectory(root.resolve("shop")))
    private val home: Path = root.resolve("home")
    private val range = DashboardRange.ALL
    private val ana = ManagerFixture.ANA_EMAIL
    private val chat = ChatStandIn()
    /**
     * The handle takes its settings from this map instead of the process environment, which points
     * the jobs at the chat server under a fixed model name.
     */
    private val models = AiHandle.fromEnvironment(mapOf("DASHBOARD_AI_URL" to chat.url, "DASHBOARD_AI_MODEL" to "stand-in"))

    /**
     * Shuts the chat server after each test; kotlin.test on JUnit 5 makes a new instance per test,
     * so each test starts its own server and root.
     */
    @AfterTest
    fun stop() = chat.close()

    @Test
    fun `insights are written from the facts and read back as ready`() = runBlocking {
        ManagerFixture.manager(repository, home, models = models).use { manager ->
            assertEquals("none", manager.authorInsights(range, ana).status)
            val written = manager.authorInsightsFor(range, ana, null)
            assertTrue(written.insights.size >= 3 && written.insights.all { it.evidence.isNotEmpty() })
            val stored = manager.authorInsights(range, ana)
            assertEquals("ready" to written.insights, stored.status to stored.insights)
        }
    }

    @Test
    fun `a review opens commits with its tools, is kept and read back`() = runBlocking {
        ManagerFixture.manager(repository, home, models = models).use { manager ->
            val review = manager.authorReviewFor(range, ana, null, false)
            assertTrue(review.dimensions.size >= 3)
            // Ana has three commits, and a review must open all of them.
            assertEquals(3, review.commitsRead)
            assertTrue(review.looked.any { it.startsWith("commit_diff") })
            val stored = manager.authorReview(range, ana)
            assertEquals("ready" to review.headline, stored.reviewStatus to stored.headline)
        }
    }

    @Test
    fun `a started review streams its steps and its review, and they are kept`() = runBlocking {
        // The run id is carried out of the first use block so that a second manager, opened after
        // the first is closed, can look the run up.
        val runId = ManagerFixture.manager(repository, home, models = models).use { manager ->
            val runId = manager.authorNarrative(range, ana, "How do they test?", true)
            val types = manager.agentEvents(runId, 0).toList().map { it.second.type }
            // The stream must open with started then a step and close with the review then done;
            // how many steps come between is not fixed.
            assertEquals(listOf("started", "step"), types.take(2))
            assertEquals(listOf("review", "done"), types.takeLast(2))
            runId
        }
        // The events are read back from the turns database after the run.
        ManagerFixture.manager(repository, home, models = models).use { manager ->
            assertTrue(manager.agentEvents(runId, 0).toList().any { it.second.type == "review" })
        }
    }

    @Test
    fun `a chat answers from the facts with evidence`() = runBlocking {
        ManagerFixture.manager(repository, home, models = models).use { manager ->
            val answer = manager.authorChat(range, ana, "Which files matter most in their work?", emptyList(), emptyList())
            assertTrue(answer.answer.isNotBlank() && answer.evidence.isNotEmpty())
        }
    }

    @Test
    fun `a chat run streams the tool it read with and its answer`() = runBlocking {
        ManagerFixture.manager(repository, home, models = models).use { manager ->
            val runId = manager.authorNarrativeChat(range, ana, "What commits did they make?", emptyList(), emptyList())
            val events = manager.agentEvents(runId, 0).toList().map { it.second }
            assertTrue(events.any { it.type == "step" && it.step?.tool == "commits" })
            // single fails if the run emits no answer event or more than one, and that answer must
            // cite at least one commit sha.
            assertTrue(events.single { it.type == "answer" }.answer!!.mentionedShas.isNotEmpty())
        }
    }

    @Test
    fun `a blank question and AI off give the code's own errors`() = runBlocking {
        ManagerFixture.manager(repository, home, models = models).use { manager ->
            val blank = runCatching { manager.authorChat(range, ana, "  ", emptyList(), emptyList()) }.exceptionOrNull()
            // A question of only spaces counts as blank and is refused with code
            // DASHBOARD_BAD_QUESTION and HTTP status 400.
            assertEquals("DASHBOARD_BAD_QUESTION" to 400, (blank as ApiException).code to blank.status)
        }
        // No models argument here, so the fixture's default AiHandle.off() applies and the
        // insights job throws AiOffException with code AI_OFF.
        ManagerFixture.manager(repository, home).use { manager ->
            val off = runCatching { manager.authorInsightsFor(range, ana, null) }.exceptionOrNull()
            assertEquals("AI_OFF", (off as AiOffException).code)
        }
    }
}
