package app.dashboard

import com.altatix.ai.ModelJson
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SessionStep
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * How a session ended: the model's last text, and why it ended: `answer` (it answered in text),
 * `final` (a final tool was accepted), `model` (it stopped without an answer), `turns` or `time`
 * (the budget ran out).
 */
class SessionEnd(
    val summary: String?,
    val reason: String,
)

/**
 * An agent conversation: the model is called with the tools it may use, the calls it makes are run
 * and their results (or their rejections) handed back, until it answers, calls a final tool when one
 * is required, or the [budget] runs out. Each step is reported to [stepListener].
 *
 * Skills are read with the `read_skill` tool. Deferred tools, and with [skillsUnlockTools] the tools a
 * skill names, are offered only once a skill naming them was read. Once the history holds more tool
 * rounds than the budget allows, the older ones are summarized by [compactModel].
 */
class AgentSession(
    private val modelHandle: AiHandle,
    private val contextId: String,
    private val systemPrompt: String,
    private val tools: List<ToolSpec>,
    private val skills: List<SessionSkill>,
    private val budget: SessionBudget,
    private val compactModel: AiHandle? = null,
    private val stepListener: suspend (SessionStep) -> Unit = {},
    private val requireFinalTool: Boolean = false,
    private val parallelTools: Boolean = false,
    private val skillsUnlockTools: Boolean = false,
) {
    /** The tools still hidden until a skill unlocks them. */
    private val locked: MutableSet<String> = tools
        .filter { tool -> tool.deferred || skillsUnlockTools && skills.any { tool.name in it.tools } }
        .mapTo(ConcurrentHashMap.newKeySet()) { it.name }
    private val skillTool: ToolSpec? = if (skills.isEmpty()) null else buildSkillTool()

    private var toolCalls = 0
    private var lastText: String? = null
    /** Parallel calls report their steps one at a time, so listeners see them in a single order. */
    private val reporting = Mutex()

    /** One tool call, with the tool that answers it and whether the budget lets it run. */
    private class Call(val request: ToolExecutionRequest, val spec: ToolSpec?, val allowed: Boolean)

    /** A call's result for the model, and whether it was a final tool that was accepted. */
    private class Outcome(val message: ToolExecutionResultMessage, val finished: Boolean)

    /**
     * Runs the session from [message]. When the model stops without an answer (or, when a final tool
     * is required, without calling it), [stuckContinuation] gives the text that sends it on; null ends it.
     */
    suspend fun run(message: String, stuckContinuation: (() -> String?)? = null): SessionEnd =
        withTimeoutOrNull(budget.maxMillis) { converse(message, stuckContinuation) } ?: SessionEnd(lastText, "time")

    private suspend fun converse(message: String, stuckContinuation: (() -> String?)?): SessionEnd {
        val messages = mutableListOf<ChatMessage>(UserMessage.from(message))
        var turns = 0
        while (true) {
            if (turns >= budget.maxTurns) return SessionEnd(lastText, "turns")
            compact(messages)
            // The last turn, and every turn once the tool calls are spent, offers only the final tools.
            val spent = toolCalls >= budget.maxToolCalls || turns == budget.maxTurns - 1
            val offered = tools.filter { !isLocked(it) && (!spent || it.isFinal) } +
                listOfNotNull(skillTool.takeIf { !spent })
            val request = ChatRequest.builder()
                .messages(listOf<ChatMessage>(SystemMessage.from(systemPrompt)) + messages)
                .apply { if (offered.isNotEmpty()) toolSpecifications(offered.map { it.specification() }) }
                .build()
            val reply = Retry.attempt { modelHandle.chat(contextId, request) }.aiMessage()
            turns++
            messages.add(reply)
            val text = reply.text()?.trim().orEmpty()
            if (text.isNotEmpty()) {
                lastText = text
                report(SessionStep("text", text, null, null))
            }
            if (!reply.hasToolExecutionRequests()) {
                if (!requireFinalTool && text.isNotEmpty()) return SessionEnd(text, "answer")
                val nudge = stuckContinuation?.invoke() ?: return SessionEnd(lastText, "model")
                messages.add(UserMessage.from(nudge))
                continue
            }
            val outcomes = runCalls(reply.toolExecutionRequests())
            outcomes.mapTo(messages) { it.message }
            if (requireFinalTool && outcomes.any { it.finished }) return SessionEnd(lastText, "final")
        }
    }

    private suspend fun report(step: SessionStep) = reporting.withLock { stepListener(step) }

    private fun isLocked(tool: ToolSpec): Boolean = tool.name in locked

    /** Runs one turn's calls: together when parallel calls are allowed and every tool only reads. */
    private suspend fun runCalls(requests: List<ToolExecutionRequest>): List<Outcome> {
        val calls = requests.map { request ->
            val spec = if (request.name() == skillTool?.name) skillTool
            else tools.firstOrNull { it.name == request.name() && !isLocked(it) }
            // Final tools and skills cost nothing; other calls count until the budget is spent.
            val free = spec == null || spec.isFinal || spec === skillTool
            val allowed = free || toolCalls < budget.maxToolCalls
            if (!free && allowed) toolCalls++
            Call(request, spec, allowed)
        }
        return if (parallelTools && calls.size > 1 && calls.all { it.spec?.readOnly != false }) {
            coroutineScope { calls.map { async { execute(it) } }.awaitAll() }
        } else {
            calls.map { execute(it) }
        }
    }

    private suspend fun execute(call: Call): Outcome {
        val name = call.request.name()
        val spec = call.spec
        fun answer(text: String, finished: Boolean = false) =
            Outcome(ToolExecutionResultMessage.from(call.request, text), finished)
        if (spec == null) {
            val locked = tools.any { it.name == name }
            val text = if (locked) "The tool $name is not unlocked yet: read the skill that names it first."
            else "There is no tool $name."
            report(SessionStep("rejected", "$name was refused", name, text))
            return answer(text)
        }
        if (!call.allowed) {
            return answer("Not run: the ${budget.maxToolCalls} tool calls of this session are spent. Answer with what you have.")
        }
        val raw = call.request.arguments()?.trim().orEmpty().ifEmpty { "{}" }
        val visible = !spec.isInternal
        if (visible) report(SessionStep("call", "Calls $name", name, raw.take(DETAIL)))
        val args = ModelJson.parse(raw)
        val result = try {
            if (args == null) throw ReviewRejectedException("The arguments are not a JSON object.")
            withTimeoutOrNull(budget.toolMillis) { spec.execute(args) }
                ?: return answer("Not answered: the tool took longer than ${budget.toolMillis / 1000} seconds.")
        } catch (rejected: ReviewRejectedException) {
            val text = rejected.message.orEmpty()
            if (visible) report(SessionStep("rejected", "$name refused the call", name, text.take(DETAIL)))
            return answer("Rejected: $text")
        }
        if (visible) report(SessionStep("result", "Read with $name", name, result.lineSequence().first().take(DETAIL)))
        return answer(result, spec.isFinal)
    }

    /** The tool that reads skills and unlocks the tools they name. */
    private fun buildSkillTool(): ToolSpec = ToolSpec(
        name = "read_skill",
        description = "Read skills: how to judge one thing, and the tools to do it (reading one unlocks them). " +
            "Read all you need in one call. Skills: " + skills.joinToString("; ") { "${it.name}: ${it.description}" },
        parameters = JsonObjectSchema.builder()
            .addProperty(
                "names",
                JsonArraySchema.builder().description("The skills to read.").items(JsonStringSchema.builder().build()).build(),
            )
            .required("names")
            .build(),
        isInternal = true,
        readOnly = true,
    ) { args ->
        val asked = ModelJson.stringArray(args, "names").map { it.trim() }
        val found = skills.filter { it.name in asked }
        if (found.isEmpty()) {
            throw ReviewRejectedException("There is no skill ${asked.joinToString()}: read one of ${skills.joinToString { it.name }}.")
        }
        found.forEach { locked.removeAll(it.tools) }
        report(SessionStep("skill", "Reads ${found.joinToString { it.name }}", "read_skill", null))
        found.joinToString("\n\n") { skill ->
            "Skill ${skill.name}" + (if (skill.tools.isEmpty()) "" else " (tools: ${skill.tools.joinToString()})") +
                ":\n" + skill.text
        }
    }

    /**
     * Replaces all but the last [KEEP] tool rounds after the first message with the compact model's
     * summary of them, once the history holds more rounds than the budget allows.
     */
    private suspend fun compact(messages: MutableList<ChatMessage>) {
        val model = compactModel ?: return
        val rounds = messages.indices.filter { (messages[it] as? AiMessage)?.hasToolExecutionRequests() == true }
        if (rounds.size <= maxOf(budget.compactAfter, KEEP)) return
        val old = messages.subList(1, rounds[rounds.size - KEEP])
        val request = ChatRequest.builder()
            .messages(
                SystemMessage.from(COMPACT_PROMPT + "\n\n" + FactFormatter.sharedRules()),
                UserMessage.from(FactFormatter.format(old.joinToString("\n\n") { describe(it) }, "session")),
            )
            .build()
        val summary = Retry.attempt { model.chat("$contextId-compact", request) }.aiMessage().text()?.trim().orEmpty()
        old.clear()
        messages.add(1, UserMessage.from("Summary of the work so far: $summary"))
        report(SessionStep("compact", "Summarized ${rounds.size - KEEP} earlier tool rounds", null, null))
    }

    /** One message of the history as the compact model reads it. */
    private fun describe(message: ChatMessage): String = when (message) {
        is UserMessage -> "Note: " + (if (message.hasSingleText()) message.singleText() else message.toString())
        is AiMessage -> buildString {
            append("Agent:")
            message.text()?.takeIf { it.isNotBlank() }?.let { append(' ').append(it.trim()) }
            message.toolExecutionRequests().forEach { append("\nCalled ${it.name()} ${it.arguments()}") }
        }
        is ToolExecutionResultMessage -> "Result of ${message.toolName()}: ${message.text().take(RESULT_CHARS)}"
        else -> message.toString()
    }

    private companion object {
        /** Tool rounds kept whole by a compaction. */
        const val KEEP = 2
        /** Longest detail of a reported step. */
        const val DETAIL = 300
        /** Longest tool result a compaction reads. */
        const val RESULT_CHARS = 3000

        val COMPACT_PROMPT = """
            You compact the history of an agent's session so that it can go on working. Write what it has done and
            found: each tool it called and what it learned, with commit shas, paths, ids and numbers exactly as written,
            what it was refused and why, and what it meant to do next. Plain text, at most 400 words.
        """.trimIndent()
    }
}
