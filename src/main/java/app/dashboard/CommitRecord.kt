package app.dashboard

/**
 * A single commit entry: its hash, timestamp, author name and message.
 */
class CommitRecord(
    val hash: String,
    val timestamp: Long,
    val authorName: String,
    val message: String,
)
