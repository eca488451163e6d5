package app.dashboard

/**
 * A tool call the tool refuses (a bad argument, nothing found): its message goes back to the model as
 * the tool's result, so it can correct the call.
 */
class ReviewRejectedException(message: String) : RuntimeException(message)
