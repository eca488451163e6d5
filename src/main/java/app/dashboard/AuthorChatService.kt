/*
 * Answers a question about one author within a dashboard range, either inline or as a background
 * agent run. answerAuthor calls generateAnswer directly. askAuthor validates the question,
 * registers a run keyed by the canonical author id, launches it, and returns the run id. That
 * run's body calls generateAnswer with the runner's step callback and wraps the result in an
 * "answer" AgentEvent. generateAnswer builds the author's facts, asks CommitChat, and reports the
 * outcome on a task-tracker span.
 */
package app.dashboard

import com.altatix.ai.session.SessionStep
import com.altatix.client.request.AuthorChatTurn
import com.altatix.client.request.ChatAbout
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AuthorChatResponse
import com.altatix.dashboard.DashboardRange
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.concurrent.CancellationException

/**
 * Chat with the dashboard about an author: a thin orchestrator over the
 * agent runner, the task tracker, and the per-range context fetch.
 */
class AuthorChatService(
    private val settings: DashboardPrompt,
    private val runner: AgentRunner,
    private val taskTracker: TaskTracker,
) {
    /**
     * Runs in the caller's coroutine with a no-op step listener, so no run is registered and steps
     * are dropped.
     */
    suspend fun answerAuthor(
        range: DashboardRange,
        authorId: String,
        question: String,
        turns: List<AuthorChatTurn>,
        abouts: List<ChatAbout>,
    ): AuthorChatResponse {
        return generateAnswer(range, authorId, question, turns, abouts, onStep = {})
    }

    suspend fun askAuthor(
        range: DashboardRange,
        authorId: String,
        question: String,
        turns: List<AuthorChatTurn>,
        abouts: List<ChatAbout>,
    ): String {
        // Checked here, before startRun, so bad input throws from askAuthor itself; generateAnswer
        // repeats the same checks.
        settings.requireAi("Set up AI in Settings to ask about an author.")
        val trimmedQuestion = question.trim()
        if (trimmedQuestion.isEmpty()) {
            throw ApiException("DASHBOARD_BAD_QUESTION", "Ask something.", 400)
        }
        // The limit applies to the trimmed text, so 2000 characters padded with spaces still pass.
        if (trimmedQuestion.length > 2000) {
            throw ApiException(
                "DASHBOARD_BAD_QUESTION",
                "A question is at most 2000 characters.",
                400,
            )
        }

        val context = settings.rangeFetcher(range)
        // The run is keyed by the id findAuthor resolves, not by the raw authorId argument.
        val authorIdCanonical = settings.findAuthor(context.data, authorId).author.id

        // The block passes the raw authorId, which generateAnswer resolves again through
        // findAuthor.
        val runId = runner.startRun(
            kind = "answer",
            person = authorIdCanonical,
            repo = settings.pathProvider().toString(),
            range = range.id,
        ) { onStep ->
            val chat = generateAnswer(range, authorId, trimmedQuestion, turns, abouts, onStep)
            AgentEvent(
                type = "answer",
                answer = chat,
            )
        }
        // The caller gets only the id; the answer itself is carried by the AgentEvent the block
        // returns.
        runner.launchPending(runId)
        return runId
    }

    /**
     * Shared by both entry points; onStep is handed to CommitChat as its step listener.
     */
    private suspend fun generateAnswer(
        range: DashboardRange,
        authorId: String,
        question: String,
        turns: List<AuthorChatTurn>,
        abouts: List<ChatAbout>,
        onStep: suspend (SessionStep) -> Unit,
    ): AuthorChatResponse {
        // The returned handle serves twice: it builds the session model and is also passed as
        // compactModel.
        val handle = settings.requireAi("Set up AI in Settings to ask about an author.")
        val trimmedQuestion = question.trim()
        if (trimmedQuestion.isEmpty()) {
            throw ApiException("DASHBOARD_BAD_QUESTION", "Ask something.", 400)
        }
        if (trimmedQuestion.length > 2000) {
            throw ApiException(
                "DASHBOARD_BAD_QUESTION",
                "A question is at most 2000 characters.",
                400,
            )
        }

        val path = settings.pathProvider()
        val context = settings.rangeFetcher(range)
        val detail = settings.findAuthor(context.data, authorId)
        val authorDetail = detail.author
        val data = context.data

        val session = AiSessionBuilder.build(handle)
        val work = Work(
            id = "dashboard-chat",
            title = "Answer about ${authorDetail.name}",
            subject = path.toString(),
            link = Link.dashboard(),
        )
        // The span opens before the try, so every exit below closes it exactly once.
        val span = taskTracker.begin(work)
        try {
            // Only earlier turns with a non-blank question and a non-blank answer are sent, and a
            // null result from ask becomes a 502.
            val chat = CommitChat(
                model = session,
                compactModel = handle,
                facts = settings.buildReview(path, context, authorDetail),
                stepListener = onStep,
            ).ask(trimmedQuestion, turns.filter { it.question.isNotBlank() && it.answer.isNotBlank() }, abouts)
                ?: throw ApiException(
                    "DASHBOARD_NO_ANSWER",
                    "The model gave no answer. Ask again.",
                    502,
                )
            span.complete("${chat.toolNotes.size} things read.")
            // The reported model name comes from the session settings, not from the handle.
            return AuthorChatResponse(
                coverage = data.coverage,
                author = authorDetail,
                answer = chat.answer,
                evidence = chat.evidence,
                toolNotes = chat.toolNotes,
                mentionedShas = chat.mentionedShas,
                model = session.settings().model,
            )
        } catch (e: CancellationException) {
            // This branch precedes the Throwable branch, so a cancelled run is marked cancelled
            // rather than failed, and the exception is rethrown.
            span.cancel()
            throw e
        } catch (e: InterruptedException) {
            span.cancel()
            throw e
        } catch (e: Throwable) {
            // Any other error is classified for the span and then rethrown unchanged.
            span.fail(ErrorClassifier.classify(e))
            throw e
        }
    }
}
