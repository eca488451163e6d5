package app.dashboard

/** A request that fails with a bare HTTP [status], such as 404 when no folder is open. */
class HttpStatusException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
