package app.dashboard

import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool an agent session offers the model: its name, description and parameters as the model sees
 * them, and the handler that answers a call. [isInternal] tools report no steps; [deferred] tools
 * stay hidden until a skill unlocks them; a successful call of an [isFinal] tool ends a session that
 * requires one.
 */
class ToolSpec(
    val name: String,
    val description: String,
    val parameters: JsonObjectSchema,
    val isInternal: Boolean = false,
    val readOnly: Boolean = false,
    val needsSnapshot: Boolean = false,
    val deferred: Boolean = false,
    val isFinal: Boolean = false,
    val handler: suspend (JsonNode) -> String,
) {
    /** Answers a call; a [ReviewRejectedException] tells the model what to correct. */
    suspend fun execute(args: JsonNode): String = handler(args)

    /** The tool as langchain4j sends it to the model. */
    fun specification(): ToolSpecification = ToolSpecification.builder()
        .name(name)
        .description(description)
        .parameters(parameters)
        .build()
}
