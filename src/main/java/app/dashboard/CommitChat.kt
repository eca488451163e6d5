/*
 * Answers one question about a committer's work by running a tool-using agent session over a
 * prompt built from the question, attached items, the committer's facts and report, and recent
 * chat turns. ask builds the question and context text, records them as a note on the facts, then
 * runs the session with tools drawn from the facts. From the final summary it derives the insights
 * the answer names and the short shas that are absent from the facts' notes. Tool results are
 * collected through the step listener, which also forwards every step to the caller's listener.
 */
package app.dashboard

import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionStep
import com.altatix.client.request.AuthorChatTurn
import com.altatix.client.request.ChatAbout
import com.altatix.client.response.dashboard.InsightEvidence
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Answers questions about one committer's work. The model answers from the facts it is given
 * and, when those cannot answer, reads more with tools.
 */
class CommitChat(
    private val model: AiHandle,
    private val compactModel: AiHandle,
    private val facts: AuthorReview,
    private val stepListener: (suspend (SessionStep) -> Unit),
) {
    class ChatAnswer(
        val answer: String,
        val evidence: List<InsightEvidence>,
        val toolNotes: List<String>,
        /** Short shas the answer names that the facts' notes do not contain. */
        val mentionedShas: List<String>,
    )

    /**
     * Returns null when the session ends without a summary, ends with reason "model", or gives a
     * summary that is blank after trimming.
     */
    suspend fun ask(question: String, turns: List<AuthorChatTurn>, attached: List<ChatAbout>): ChatAnswer? {
        val message = buildQuestion(question, attached)
        val context = buildContext(turns, attached)
        /**
         * The note is added before the session runs and before the known shas are read from
         * facts.notes.
         */
        facts.addNote(message + "\n\n" + context)

        val prompt = message + "\n\n" + FactFormatter.format(context, "commits")

        /**
         * A concurrent list, since tool results are appended from the step listener while tools
         * may run in parallel; toList takes a snapshot for the answer.
         */
        val toolNotes = CopyOnWriteArrayList<String>()
        /**
         * Tools from the three sources are joined in this order into one list for the session.
         */
        val tools = FactsBuilder.tools(facts) + facts.buildTools() + AuthorReports.buildQueries(facts)
        val agent = AgentSession(
            model,
            "dashboard-chat",
            systemPrompt,
            tools,
            facts.skills,
            budget,
            compactModel = compactModel,
            stepListener = { step ->
                if (step.kind == "result") step.detail?.let { toolNotes.add("${step.tool}: $it") }
                stepListener(step)
            },
            parallelTools = true,
            skillsUnlockTools = true,
        )
        val end = agent.run(prompt)
        val summary = end.summary ?: return null
        if (end.reason == "model") return null
        val text = summary.trim().ifEmpty { return null }
        val known = ShaExtractor.extract(facts.notes.joinToString("\n"))
        /**
         * Drops shas already known from the notes and any that parse as an integer below 10, so
         * "7" is dropped while "12" and "a3f9" are kept; the rest are sorted.
         */
        val mentioned = ShaExtractor.extract(text).filter { it !in known }.filter { sha -> sha.toIntOrNull()?.let { it < 10 } != true }.sorted()

        // Insights whose key (three characters or more) the answer mentions, ignoring case.
        val lower = text.lowercase(Locale.ROOT)
        /**
         * Several keys can map to the same evidence, so distinct keeps one copy; results are
         * ordered by kind, then label, and capped at eight, and a key such as "ab" never matches.
         */
        val evidence = facts.insights.entries
            .filter { (key, _) -> key.length >= 3 && lower.contains(key.lowercase(Locale.ROOT)) }
            .map { it.value }
            .distinct()
            .sortedWith(compareBy<InsightEvidence> { it.kind }.thenBy { it.label })
            .take(8)
        return ChatAnswer(text, evidence, toolNotes.toList(), mentioned)
    }

    /**
     * Chooses singular or plural wording by count, so one item gives "1 thing … about it" and
     * three give "3 things … about them".
     */
    private fun buildQuestion(question: String, attached: List<ChatAbout>): String = buildString {
        appendLine("Question from the person, about the work of the author in the facts below: $question")
        if (attached.isNotEmpty()) {
            appendLine("They attached ${attached.size} thing${if (attached.size == 1) "" else "s"} to it, in the data below: answer about ${if (attached.size == 1) "it" else "them"} first.")
        }
        append("The facts follow, as data.")
    }

    /**
     * Attachments come first, then the author's facts and report, then the recent turns; trailing
     * blank lines are trimmed.
     */
    private fun buildContext(turns: List<AuthorChatTurn>, attached: List<ChatAbout>): String = buildString {
        val author = facts.author
        facts.describeAttachments(attached).takeIf(String::isNotEmpty)?.let {
            appendLine(it)
            // Written only when attachment text is non-empty; with 11 attached items it says "3
            // more attached things are left out."
            if (attached.size > 8) appendLine("${attached.size - 8} more attached things are left out.")
            appendLine()
        }

        appendLine(facts.buildFacts(author).text)
        facts.authorReport(author).takeIf(String::isNotEmpty)?.let { appendLine(); appendLine(it) }

        // Only the last six turns go in; with ten turns, six are shown and the header says 4
        // earlier exchanges are left out.
        val recent = turns.takeLast(6)
        if (recent.isNotEmpty()) {
            appendLine()
            val earlier = if (turns.size > recent.size) " (${turns.size - recent.size} earlier exchanges are left out)" else ""
            appendLine("The conversation so far$earlier:")
            recent.forEach { turn ->
                appendLine("Asked: ${turn.question}")
                appendLine("Answered: ${turn.answer}")
            }
        }
    }.trimEnd()

    companion object {
        // A single budget shared by every session this class starts.
        private val budget = SessionBudget(12, 12, 180_000L, 30_000L)

        // Fixed instructions sent as the session's system prompt for every question.
        private val systemPrompt = """
            You answer questions about one person's commits to a codebase, for someone on their team. You are given facts about the
            person (their work, what became of it, their scores), then the question. When the facts do not answer it, read more with
            the tools: reads over the same range of commits, a page at a time, and glob, grep and read_file over the folder's code as
            it is now; call several at once when you need several.
            For a question about how they design or write, about rework and bugs, AI use, habits over time or what they do for others,
            read the skill for it first: it says how to judge and unlocks the tools to do it. Do not ask for what you already have.
            - Answer the question asked, in a few plain sentences. No headings, no bullet lists unless you list files, commits or people.
            - Every point rests on something you were given: name the commit (its short sha), the file, the module or the person.
              Say what you measured and what you read; a judgement you draw from them, say as a judgement.
            - Use only numbers you were given, written as they are. Name files, modules and people as the facts name them.
            - When the facts cannot answer (why a change was made, review comments, pairing, anything outside this range of commits),
              say so in a sentence and say what would answer it. A commit with no AI mark is unknown, never "written without AI".
            - Say "they", never guess a gender. Never write a fact's id (A1, F2, R3, S4) in the answer.
        """.trimIndent()
    }
}
