/*
 * Filters the codebase's persons by the trimmed, lowercased query, then returns at most the
 * clamped limit, with counts of the matches left out and of all persons.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AuthorsResponse

/**
 * The author picker: the persons whose name, e-mail or login contains the query.
 */
object AuthorSearcher {
    fun searchAuthors(codebase: CodebaseHistory, query: String, limit: Int): AuthorsResponse {
        val needle = query.trim().lowercase()
        val all = codebase.persons
        // A blank or all-whitespace query skips the filter and matches every person.
        val matched = if (needle.isEmpty()) all else all.filter { p ->
            p.name.lowercase().contains(needle) ||
                p.emails.any { it.contains(needle) } ||
                p.login?.lowercase()?.contains(needle) == true
        }
        // A limit of 0 becomes 1, and 900 becomes 500.
        val returned = matched.take(limit.coerceIn(1, 500))
        return AuthorsResponse(
            codebase.coverage, codebase.userKey, returned,
            matched.size - returned.size, all.size,
        )
    }
}
