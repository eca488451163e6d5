package app.dashboard

/**
 * The answer of an AI job while no chat model is set up: a stable [code] (such as `AI_OFF`) and a
 * message for the user.
 */
class AiOffException(
    val code: String,
    override val message: String,
) : RuntimeException(message)
