/*
 * Marks unread agent-session turns as corrections or not by asking a chat model, then returns the
 * stored corrections for a range. classify first checks that AI is available. Under a lock it
 * fetches unread turn facts, sends them in chunks built by buildRequest, turns each reply into
 * per-hash flags with parseVerdicts, and saves those flags. Progress goes to a tracker task, and
 * the final read from the store happens after the lock is released.
 */
package app.dashboard

import com.altatix.ai.ModelJson
import com.altatix.client.response.dashboard.AgentCorrectionsResponse
import com.altatix.dashboard.DashboardRange
import com.altatix.notification.Link
import com.altatix.notification.Work
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Reads each session turn's follow-up and says whether it corrects the agent
 * (see the system prompt). The verdicts are saved, then the corrections for the
 * range are returned.
 */
internal class CorrectionClassifier(
    private val store: AgentLogStore,
    private val llm: AiHandle?,
    private val tracker: TaskTracker,
) {
    /**
     * Lets only one caller at a time run the fetch, classify and save block.
     */
    private val mutex = Mutex()

    suspend fun classify(range: DashboardRange, agent: String?, repo: String?, limit: Int): AgentCorrectionsResponse {
        // A null handle or unavailable settings throws before the store or the lock is touched.
        val ai = llm?.takeIf { it.settings().available }
            ?: throw AiOffException("AI_OFF", "Set up AI in Settings to have the messages read.")
        mutex.withLock {
            val unread = store.fetchCorrectionFacts(range, agent, repo)
            // This leaves only the locked block, so the method still goes on to fetchCorrections.
            if (unread.isEmpty()) return@withLock
            val task = tracker.begin(
                Work(
                    id = "agent-corrections",
                    title = "Reading your replies to the agents",
                    subject = store.requireFolder().toString(),
                    link = Link.agentLogs(),
                ),
            )
            try {
                // At most 400 turns are read per call, in chunks of 40, so 95 unread turns give
                // chunks of 40, 40 and 15.
                val chunks = unread.take(LIMIT).chunked(40)
                var flagged = 0
                chunks.forEach { chunk ->
                    val reply = Retry.attempt { ai.chat("agent-corrections", buildRequest(chunk)) }
                    val text = reply.aiMessage().text() ?: ""
                    val verdicts = parseVerdicts(text, chunk)
                    // Flags are saved per chunk, so verdicts from earlier chunks stay stored if a
                    // later chunk throws.
                    store.saveSessionFlags(verdicts)
                    // This counts parsed verdicts, not corrections, so turns the model skipped
                    // lower the total, as in "37 of 40 turns read."
                    flagged += verdicts.size
                }
                task.complete("$flagged of ${unread.take(LIMIT).size} turns read.")
            } catch (e: CancellationException) {
                task.cancel()
                throw e
            } catch (e: InterruptedException) {
                task.cancel()
                throw e
            } catch (t: Throwable) {
                // Other errors are recorded as a failure and rethrown, so fetchCorrections is not
                // reached.
                task.fail(ErrorClassifier.classify(t))
                throw t
            }
        }
        // The caller's limit applies here and is separate from LIMIT.
        return store.fetchCorrections(range, agent, limit, repo)
    }

    companion object {
        /** Most turns read per call. */
        private const val LIMIT = 400

        val systemPrompt = """
You read turns of a coding agent's session (Claude Code, Codex) in one codebase: what the agent did, and the message the person
wrote next. Say whether that message corrects the turn: it says the agent got something wrong, did what was not asked, should undo
or redo it, or should have done it another way. A message that goes on to the next task, adds a request, answers a question,
thanks, or asks about something else does not correct it. Any language.
Answer with JSON only: {"verdicts":[{"id":"T1","corrects":true}]}, one per turn, ids copied exactly.
""".trimIndent()

        fun buildRequest(chunk: List<CommitRecord>): ChatRequest {
            // Ids are 1-based positions in the chunk, which parseVerdicts maps back. A blank
            // authorName is shown as "answered".
            val blocks = chunk.mapIndexed { i, r ->
                val did = r.authorName.ifEmpty { "answered" }
                "T${i + 1}\nThe agent: $did\nThe person then wrote: ${r.message}"
            }
            return ChatRequest.builder()
                .messages(
                    listOf(
                        SystemMessage.from(systemPrompt + "\n\n" + FactFormatter.sharedRules()),
                        UserMessage.from(FactFormatter.format(blocks.joinToString("\n\n"), "agent sessions")),
                    ),
                )
                .build()
        }

        /**
         * "T3" resolves to chunk index 2 and that record's hash. Entries are dropped if the id is
         * missing, not numeric or out of range, or if corrects is absent or not a boolean.
         * Repeated ids keep the last value.
         */
        fun parseVerdicts(text: String, chunk: List<CommitRecord>): Map<String, Boolean> {
            val root = ModelJson.parse(text)
            return ModelJson.array(root, "verdicts").mapNotNull { v ->
                val id = ModelJson.text(v, "id") ?: return@mapNotNull null
                val n = id.removePrefix("T").toIntOrNull() ?: return@mapNotNull null
                val record = chunk.getOrNull(n - 1) ?: return@mapNotNull null
                (v["corrects"] ?: return@mapNotNull null).takeIf { it.isBoolean }
                    ?.asBoolean()?.let { record.hash to it }
            }.toMap()
        }
    }
}
