package app.dashboard

/** GitHub could not be reached. */
internal class GitHubUnreachableException(cause: Throwable) :
    RuntimeException("GitHub could not be reached.", cause)
