/*
 * Routes the AI jobs' chat requests to one or two chat models on a single endpoint.
 * fromEnvironment builds a handle from the endpoint, key and model names. When the URL or the
 * model name is missing, it returns an off handle. Otherwise it builds the full model and, when a
 * light name is given, a second model on the same URL and key. chat prefers the light model.
 * AiSessionBuilder goes through fullModel, which drops the light model, so a session's chat calls
 * always reach the full model.
 */
package app.dashboard

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The chat model the AI jobs talk to, with its settings. A light model, when one is set, answers
 * [chat]; an agent session runs on the full model (see [AiSessionBuilder]). A handle without a model
 * is off: its settings say so and every call answers with [AiOffException].
 */
class AiHandle(
    private val settings: Settings,
    private val model: ChatModel?,
    private val lightModel: ChatModel? = null,
) {
    /** Whether AI is set up, and the names of the models. */
    data class Settings(
        val available: Boolean,
        val model: String?,
        val lightModel: String?,
    )

    fun settings(): Settings = settings

    /** Sends [request] for [feature] to the light model, or to the model when there is none. */
    suspend fun chat(feature: String, request: ChatRequest): ChatResponse {
        // The light model is tried first, then the full one. With neither, the call fails before
        // any network work, and the message names [feature].
        val target = lightModel ?: model
            ?: throw AiOffException("AI_OFF", "Set up AI in Settings to use $feature.")
        // The model call blocks on HTTP; it runs on the IO dispatcher and is interrupted on cancel.
        return runInterruptible(Dispatchers.IO) { target.chat(request) }
    }

    /** The same endpoint on its full model only. */
    internal fun fullModel(): AiHandle = AiHandle(settings.copy(lightModel = null), model)

    companion object {
        /** A handle with no model: AI is off. */
        fun off(): AiHandle = AiHandle(Settings(false, null, null), null)

        /**
         * The handle the settings DASHBOARD_AI_URL, DASHBOARD_AI_KEY, DASHBOARD_AI_MODEL and
         * DASHBOARD_AI_LIGHT_MODEL describe (an OpenAI-compatible endpoint); off when the URL or the
         * model is unset.
         */
        fun fromEnvironment(env: Map<String, String> = System.getenv()): AiHandle {
            val url = env["DASHBOARD_AI_URL"]?.trim().orEmpty()
            val name = env["DASHBOARD_AI_MODEL"]?.trim().orEmpty()
            // Values are trimmed first, so a URL or model name made only of spaces also gives the
            // off handle.
            if (url.isEmpty() || name.isEmpty()) return off()
            val key = env["DASHBOARD_AI_KEY"]?.trim().orEmpty()
            // A blank light name becomes null, which leaves the handle without a light model and
            // its settings without a light name.
            val light = env["DASHBOARD_AI_LIGHT_MODEL"]?.trim()?.takeIf { it.isNotEmpty() }
            fun build(modelName: String): ChatModel = OpenAiChatModel.builder()
                .baseUrl(url)
                .apiKey(key)
                .modelName(modelName)
                // Retry.attempt is the one place transient errors are retried.
                .maxRetries(0)
                .build()
            return AiHandle(Settings(true, name, light), build(name), light?.let { build(it) })
        }
    }
}

/** Gives the handle an agent session runs on. */
object AiSessionBuilder {
    /** The full model of [ai]: sessions use it, while [ai] itself serves insights and compaction. */
    fun build(ai: AiHandle): AiHandle = ai.fullModel()
}
