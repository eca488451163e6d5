/*
 * Drives AgentSession against scripted chat models. Each test wraps a lambda as the model, so a
 * reply depends only on the last message or on whether tools were offered. The tests then check
 * why the session ended. One test covers a rejected final-tool call and the stuck continuation,
 * the other the tool-call budget running out.
 */
package app.dashboard

import com.altatix.ai.session.SessionBudget
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class AgentSessionTest {
    /** A model that answers each request with [reply]. */
    private fun model(reply: (ChatRequest) -> AiMessage) = AiHandle(
        AiHandle.Settings(true, "test", null),
        object : ChatModel {
            override fun doChat(chatRequest: ChatRequest): ChatResponse =
                ChatResponse.builder().aiMessage(reply(chatRequest)).build()
        },
    )

    /**
     * Builds a model reply holding one tool call, whose id is made of the tool name and the
     * argument length.
     */
    private fun call(name: String, arguments: String) =
        AiMessage.from(ToolExecutionRequest.builder().id(name + arguments.length).name(name).arguments(arguments).build())

    private val budget = SessionBudget(10, 10, 10_000L, 1_000L)

    @Test
    fun `a rejected call goes back to the model and a required final tool ends the session`() = runBlocking {
        val submitted = mutableListOf<String>()
        // requireString throws when verdict is absent, so the list gains an entry only once a call
        // carries a verdict.
        val submit = ToolSpec("submit", "Submit.", JsonObjectSchema.builder().addStringProperty("verdict").build(), isFinal = true) { args ->
            ArgReader.requireString(args, "verdict").also { submitted.add(it) }
        }
        // Stops first without submitting, submits without a verdict, then submits the verdict it was asked for.
        val ai = model { request ->
            when (val last = request.messages().last()) {
                is UserMessage -> if (last.singleText() == "Submit now.") call("submit", "{}") else AiMessage.from("Thinking.")
                is ToolExecutionResultMessage -> call("submit", """{"verdict":"fixed after: ${last.text()}"}""")
                else -> AiMessage.from("?")
            }
        }
        // Go. gets Thinking. with no tool call, so the session, which requires the final tool,
        // sends the stuck continuation. The model then calls submit with no arguments, and that
        // call is rejected. The rejection text comes back as a tool result, and the model submits
        // a verdict quoting it, which ends the session as final.
        val end = AgentSession(ai, "test", "Review.", listOf(submit), emptyList(), budget, requireFinalTool = true)
            .run("Go.", stuckContinuation = { "Submit now." })
        assertEquals("final", end.reason)
        assertEquals(listOf("fixed after: Rejected: Give `verdict`."), submitted)
    }

    @Test
    fun `once the tool calls are spent the model is offered no tools and answers`() = runBlocking {
        var reads = 0
        val read = ToolSpec("read", "Read.", JsonObjectSchema.builder().build()) { "read ${++reads}" }
        val ai = model { request ->
            if (request.toolSpecifications().isEmpty()) AiMessage.from("Answer after ${request.messages().count { it is ToolExecutionResultMessage }} results.")
            else call("read", "{}")
        }
        // Lowering the second budget value to 2 lets exactly two reads run. After that the request
        // carries no tool specifications, and the model answers with its text as the summary.
        val end = AgentSession(ai, "test", "Chat.", listOf(read), emptyList(), SessionBudget(10, 2, 10_000L, 1_000L)).run("Go.")
        assertEquals(2, reads)
        assertEquals("answer", end.reason)
        assertEquals("Answer after 2 results.", end.summary)
    }
}
