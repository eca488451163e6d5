package com.altatix.dashboard.agents

/**
 * Why an edit-class tool reported an error, by message.
 */
enum class EditFailureKind(val id: String, private val says: List<String>) {
    // the string to replace was not in the file
    NOT_FOUND("not-found", listOf("string to replace not found", "old_string not found", "failed to find")),

    // the string to replace matched more than once
    AMBIGUOUS("ambiguous", listOf("matches of the string to replace", "found multiple", "is not unique")),

    // the file changed after it was read
    STALE("stale", listOf("modified since read", "has been modified")),

    // edit before any read
    NOT_READ("not-read", listOf("has not been read yet", "read it first")),

    /**
     * No phrases, so no message selects this; it is only the fallback.
     */
    OTHER("other", emptyList()),
    ;

    companion object {
        // The first kind with a phrase found in the lowercased message; OTHER when none matches.
        fun classifyEditFailure(s: String?): EditFailureKind {
            // Null reads as empty and yields OTHER; phrases must be lowercase, since only the
            // message is lowercased.
            val t = s.orEmpty().lowercase()
            return entries.firstOrNull { e -> e.says.any { t.contains(it) } } ?: OTHER
        }
    }
}
