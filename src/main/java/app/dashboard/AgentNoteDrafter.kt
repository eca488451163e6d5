/*
 * Turns one dashboard card into a drafted AGENTS.md rule or SKILL.md that the person edits before
 * keeping. draft checks the request and reloads the matching card from the store for the same
 * range, agent and project. It renders that card as plain facts through the companion's summary
 * functions and appends the folder's sorted top-level file names. It sends them to the AI handle
 * under a tracked task, and parseDraft turns the reply into text plus, for a skill, a name, tagged
 * with the model that was used.
 */
package app.dashboard

import com.altatix.ai.ModelJson
import com.altatix.client.request.AgentNoteDraftRequest
import com.altatix.client.response.dashboard.AgentCommand
import com.altatix.client.response.dashboard.AgentNoteDraftResponse
import com.altatix.client.response.dashboard.AgentPromptCluster
import com.altatix.client.response.dashboard.AgentQuestionCluster
import com.altatix.dashboard.DashboardRange
import com.altatix.notification.Link
import com.altatix.notification.Work
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Drafts an Agent Notes bullet or a skill from one card.
 *
 * The contract is draft, never write: this returns text and touches nothing on disk. The person reads it in the editor
 * and edits it. Everything the model never saw is the person's to fill in, and the prompts say so instead of letting
 * the model guess.
 */
class AgentNoteDrafter(
    private val store: AgentLogStore,
    private val ai: AiHandle?,
    private val tracker: TaskTracker,
) {
    /**
     * Fails with a 400 ApiException for a bad kind or source count, AiOffException when AI is
     * missing or unavailable, a 404 when the card is gone, and a 502 when the reply is not a
     * usable note.
     */
    suspend fun draft(
        range: DashboardRange,
        agent: String?,
        project: String?,
        request: AgentNoteDraftRequest,
    ): AgentNoteDraftResponse {
        val kind = request.kind
        if (kind != "rule" && kind != "skill") {
            throw badNoteError("A note is a rule or a skill, not $kind.")
        }
        // Exactly one of command, prompt and question must be set. Zero or two sources are
        // rejected here, so one branch of the when below always matches.
        val sourceCount = listOfNotNull(request.command, request.prompt, request.question).size
        if (sourceCount != 1) {
            throw badNoteError("Draft from one failing command, one repeated instruction or one question.")
        }
        // Both a null handle and settings that report AI unavailable end here, before any store
        // load or file listing.
        val handle = ai?.takeIf { it.settings().available }
            ?: throw AiOffException("AI_OFF", "Set up AI in Settings to have the note drafted.")

        // The app's numbers, recomputed server side, are the only ground the model may stand on.
        val facts = when {
            request.command != null -> {
                // Finds the card by exact equality of its shape with the requested command. If
                // nothing matches, for example after the range changed, the caller gets a 404
                // asking for a refresh.
                val card = store.loadCommands(range, agent, Int.MAX_VALUE, project)
                    .commands.firstOrNull { it.shape == request.command }
                    ?: throw staleCardError("command ${request.command}")
                NotePrompts.commandSummary(card)
            }

            request.prompt != null -> {
                val card = store.fetchPrompts(range, agent, Int.MAX_VALUE, project)
                    .clusters.firstOrNull { it.example == request.prompt }
                    ?: throw staleCardError("instruction")
                NotePrompts.promptSummary(card)
            }

            request.question != null -> {
                val card = store.questions(range, agent, Int.MAX_VALUE, project)
                    .clusters.firstOrNull { it.example == request.question }
                    ?: throw staleCardError("question")
                NotePrompts.questionSummary(card)
            }

            else -> ""
        }
        // runInterruptible on the IO dispatcher keeps the blocking directory read off the caller's
        // thread and turns coroutine cancellation into a thread interrupt.
        val topFiles = runInterruptible(Dispatchers.IO) { listTopLevelFiles() }
        // The result looks like the card facts, a newline, then "Top-level files of the folder:
        // build.gradle.kts, gradlew, src", so the model can only name files that really exist.
        val source = facts + "\nTop-level files of the folder: " + topFiles.joinToString(", ")

        // This shadows the request parameter, so every read of the incoming request has to stay
        // above this line.
        val request = ChatRequest.builder()
            .messages(
                SystemMessage.from(NotePrompts.systemPromptFor(kind) + "\n\n" + FactFormatter.sharedRules()),
                UserMessage.from(FactFormatter.format(source, "agent sessions")),
            )
            .build()

        val label = if (kind == "rule") "Drafting a rule for the agents" else "Drafting a skill"
        // The task begins before the call, and each exit below settles it: complete on an answer,
        // cancel on cancellation or interrupt, fail otherwise. Each exception is rethrown after
        // the task is settled.
        val task = tracker.begin(Work("agent-notes", label, store.requireFolder().toString(), Link.dashboard()))
        val text = try {
            val response = Retry.attempt { handle.chat("agent-notes", request) }
            // A reply with no text becomes an empty string, which parseDraft then accepts or
            // rejects like any other answer.
            val answer = response.aiMessage().text() ?: ""
            task.complete("")
            answer
        } catch (c: CancellationException) {
            task.cancel()
            throw c
        } catch (i: InterruptedException) {
            task.cancel()
            throw i
        } catch (t: Throwable) {
            task.fail(ErrorClassifier.classify(t))
            throw t
        }
        // The task is already marked complete at this point, so an unreadable answer still shows
        // as a finished task while the caller receives a 502.
        val draft = NotePrompts.parseDraft(text, kind)
            ?: throw ApiException(
                "DASHBOARD_NO_DRAFT",
                "The model's answer was not a note. Try again, or write it yourself.",
                502,
            )
        // Reports the light model when one is set, and otherwise the main model.
        return draft.copy(model = handle.settings().lightModel ?: handle.settings().model)
    }

    private fun badNoteError(message: String): ApiException =
        ApiException("DASHBOARD_BAD_NOTE", message, 400)

    private fun staleCardError(what: String): ApiException =
        ApiException(
            "DASHBOARD_BAD_NOTE",
            "The $what is no longer in these cards: refresh the page.",
            404,
        )

    /**
     * Names are sorted as plain strings, so [src, README.md, gradlew] becomes [README.md, gradlew,
     * src], with uppercase sorting first. use closes the directory stream even if mapping throws.
     */
    private fun listTopLevelFiles(): List<String> = Files.list(store.requireFolder()).use { stream ->
        stream.map { it.fileName.toString() }.sorted().toList()
    }

    /**
     * Holds only constant prompts and pure text functions, with no shared state, so draft can call
     * them in any order.
     */
    companion object NotePrompts {
        private const val COMMON_PROMPT = """You word a note for coding agents (Claude Code, Codex) working in one codebase, from what their own session logs show: a command
that keeps failing, an instruction the person keeps giving, or a question the agents keep asking the person. The person reads your draft, edits it and decides whether to keep it.
Write in the language the instruction is written in (English for a command). Say only what the facts support: never invent a
command, a flag, a path or a tool the facts and the folder's file names do not show. Plain, short, imperative."""

        private const val RULE_PROMPT = """Write one rule for AGENTS.md: a Markdown bullet (or two at most) starting with "- ".
- For a failing command: say what fails and why, from the error line; then how to run it here, only when the facts or the folder's
  file names show it (a Gradle wrapper, a package.json, a Makefile). When they do not, end with "Run it like this instead: …" for
  the person to fill.
- For an instruction: state it once, as a standing rule, so the person need not say it again.
- For a question: turn the answer the person gives most into a standing rule, so the agents act on it without asking. When the
  answers differ, say when each applies only if the facts show it; otherwise say to ask, and why it varies is for the person to fill.
Answer with JSON only: {"text":"<the bullet(s)>"}"""

        private const val SKILL_PROMPT = """Write a skill: a SKILL.md, and its name.
- name: lower-case letters, digits and dashes, at most 64 characters, saying what the skill does (run-tests, review-migration).
- The file opens with front matter: ---, name: <the name>, description: "<what it does>. Use when <the situations it is for>.", ---.
- Then the steps, as the instruction asks for them, as a short numbered list; then a "## Gotchas" section only when the facts show one.
Answer with JSON only: {"name":"<name>","text":"<the whole SKILL.md>"}"""

        /**
         * Any kind other than "rule" gets the skill prompt, which is safe only because draft has
         * already limited kind to the two values.
         */
        private fun systemPromptFor(kind: String): String = buildString {
            append(COMMON_PROMPT).append('\n').append(if (kind == "rule") RULE_PROMPT else SKILL_PROMPT)
        }

        /**
         * listOfNotNull drops the example and error lines when they are absent, giving for
         * instance "Failed 3 of 5 runs, in 2 sessions." with no error line.
         */
        fun commandSummary(command: AgentCommand): String = listOfNotNull(
            "A command the agents run fails again and again.",
            "Command: ${command.shape}",
            command.example?.let { "As last written: $it" },
            "Failed ${command.failed} of ${command.runs} runs, in ${command.failedSessions} sessions.",
            command.lastError?.let { "The line that says what went wrong: $it" },
        ).joinToString("\n")

        fun promptSummary(cluster: AgentPromptCluster): String = buildList {
            add("An instruction the person gives the agents again and again: ${cluster.count} times in ${cluster.sessions} sessions.")
            add("Latest wording: ${cluster.example}")
            cluster.variants.forEach { variant -> add("Also worded: $variant") }
        }.joinToString("\n")

        fun questionSummary(cluster: AgentQuestionCluster): String = buildList {
            add("A question the agents ask the person again and again: ${cluster.count} times in ${cluster.sessions} sessions.")
            add("Latest wording: ${cluster.example}")
            cluster.variants.forEach { variant -> add("Also worded: $variant") }
            cluster.options.takeIf { it.isNotEmpty() }?.let { add("Choices offered: ${it.joinToString(" | ")}") }
            cluster.answers.forEach { answer -> add("The person answered \"${answer.text}\" ${answer.count} times.") }
            val answered = cluster.answers.sumOf { it.count }
            // Answer counts are summed against the question count. With count 10 and answers
            // counted 4 and 3, the line says it went unanswered 3 times; when the answers reach or
            // exceed the count, no line is added.
            if (cluster.count > answered) add("The question went unanswered ${cluster.count - answered} times.")
        }.joinToString("\n")

        /** The model's answer as a draft: `text` always, `name` for a skill, nulls when the answer cannot be read or makes no sense. */
        fun parseDraft(raw: String, kind: String): AgentNoteDraftResponse? {
            val root = ModelJson.parse(raw) ?: return null
            val text = ModelJson.text(root, "text")?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 8000 } ?: return null
            if (kind == "rule") return AgentNoteDraftResponse(text = text)
            val name = ModelJson.text(root, "name")?.trim()
                ?.takeIf { AgentNoteService.SKILL_NAME_PATTERN.matches(it) } ?: return null
            // A skill must open with its front matter marker, and text without it is not treated
            // as a SKILL.md.
            return if (text.startsWith("---")) AgentNoteDraftResponse(text = text, name = name) else null
        }
    }
}
