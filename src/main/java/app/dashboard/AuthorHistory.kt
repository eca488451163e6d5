package app.dashboard

import com.altatix.client.response.dashboard.Person
import com.altatix.git.history.GitCommit

/**
 * One [author]'s slice of an analyzed [repository] — every commit that author made. Per-author views
 * (e.g. [CollaboratorAnalyzer]) take this rather than a `(repository, author)` pair.
 */
class AuthorHistory(
    // Repository-level access the collaborator analysis needs (commits, identity, coverage).
    val repository: CodebaseHistory,
    val author: Person,
) {
    // The author's commits, taken from the repository's per-author index. Empty if the author never
    // committed in this history.
    val commits: List<GitCommit> = repository.commitsByKey[author.id] ?: emptyList()
}
