package errors

/** A request the program refuses: a stable [code], a message for the user and an HTTP-like [status]. */
class RequestException(
    val code: String,
    override val message: String,
    val status: Int = 400,
) : RuntimeException(message)
