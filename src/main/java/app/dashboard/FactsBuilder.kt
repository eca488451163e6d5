/*
 * Builds two paged fact tools for the model over a review's range of commits: one lists an
 * author's commits, the other the people who committed.
 */
package app.dashboard

/**
 * The fact tools of a review or a chat over its range of commits: a person's commits and the
 * people who committed, a page at a time. What they list becomes citable evidence.
 */
internal object FactsBuilder {
    /**
     * Each tool's lambda receives the call's arguments, and the commits tool picks its author
     * through review.authorFrom. Both tools hand pagedList a list, a text for an empty list, and a
     * row formatter that also notes each listed commit or person.
     */
    fun tools(review: AuthorReview): List<ToolSpec> = listOf(
        review.tool(
            "commits",
            "A person's commits in this range, newest first: short sha, date, subject, lines and files. " +
                "Default: ${review.author.name}.",
            "author", "page",
        ) { args ->
            val author = review.authorFrom(args)
            review.pagedList("commits", author.commits, args, "${author.author.name} has no commits in this range.") { commit ->
                "${review.noteCommit(commit)} | ${review.history.dateOf(commit.time)} | ${commit.subject} | " +
                    "${commit.added} added, ${commit.removed} removed | ${commit.files.size} files"
            }
        },
        review.tool(
            "people",
            "The people who committed in this range, most commits first: commits, lines, files and active days.",
            "page",
        ) { args ->
            review.pagedList("people", review.history.persons, args, "Nobody committed in this range.") { person ->
                review.notePerson(person.id)
                "${person.name} | ${person.commits} commits | ${person.added} added, ${person.removed} removed | " +
                    "${person.files} files | ${person.activeDays} active days"
            }
        },
    )
}
