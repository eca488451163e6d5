package app.dashboard

import com.altatix.git.history.GitCommit

/**
 * Groups the identities found in a commit log into one attributed key per person: an email and
 * an author name seen on the same commit are merged, and each group is keyed by its most used
 * email.
 */
class AuthorMap(commits: List<GitCommit>) {
    private val parents = HashMap<String, String>()
    private val namesByEmail = HashMap<String, String>()
    private val namesByAuthor = HashMap<String, String>()
    private val displayNames = LinkedHashMap<String, String>()
    private val aliasesByKey = HashMap<String, List<String>>()
    private val loginsByKey = HashMap<String, String>()

    private class Author(val name: String) {
        val counts = LinkedHashMap<String, Int>()
    }

    init {
        for (commit in commits) {
            val email = normalizedEmail(commit) ?: continue
            val name = normalizedAuthor(commit) ?: continue
            // Only commits with both an email and a non-placeholder name link identities, so a
            // shared name like "root" never merges unrelated emails.
            union("e:$email", "n:$name")
        }

        val byRoot = LinkedHashMap<String, Author>()
        for (commit in commits) {
            val root = find(identityKey(commit))
            val author = byRoot.getOrPut(root) {
                // The first commit seen for a group supplies its display name.
                Author(commit.author.trim().ifEmpty { commit.email.trim().ifEmpty { "Unknown" } })
            }
            normalizedEmail(commit)?.let { author.counts.merge(it, 1, Int::plus) }
        }

        val rootName = HashMap<String, String>()
        for ((root, author) in byRoot) {
            val dominant = author.counts.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .firstOrNull()?.key ?: "name:${author.name.lowercase()}"
            rootName[root] = dominant
            displayNames[dominant] = author.name
            aliasesByKey[dominant] = author.counts.keys.sorted()
            author.counts.keys.firstNotNullOfOrNull { NOREPLY_OWNER.matchEntire(it)?.groupValues?.get(1) }
                ?.let { loginsByKey[dominant] = it }
        }

        for (commit in commits) {
            // getValue cannot miss, because the pass above registered every commit's root.
            val key = rootName.getValue(find(identityKey(commit)))
            // Keyed by the raw email, as nameOf looks it up; the first key recorded for an email
            // is kept.
            if (commit.email.isNotBlank()) namesByEmail.putIfAbsent(commit.email, key)
            else namesByAuthor.putIfAbsent(commit.author, key)
        }
    }

    /** The attributed key of a commit's author, or "Unknown". */
    fun nameOf(commit: GitCommit): String =
        if (commit.email.isNotBlank()) namesByEmail[commit.email] ?: "Unknown"
        else namesByAuthor[commit.author] ?: "Unknown"

    /** Same as [nameOf]. */
    fun keyOf(commit: GitCommit): String = nameOf(commit)

    /** The human-facing form of an attributed key. */
    fun displayName(key: String): String = displayNames[key] ?: key

    /** Every lowercased email folded into [key], sorted. */
    fun aliasesOf(key: String): List<String> = aliasesByKey[key] ?: emptyList()

    /** The GitHub login recovered from a noreply email, when one was among the identities. */
    fun loginOf(key: String): String? = loginsByKey[key]

    /** The key's GitHub login, else its first alias. */
    fun resolveAlias(key: String): String? = loginOf(key) ?: aliasesOf(key).firstOrNull()

    /** Number of distinct attributed authors. */
    val count: Int get() = displayNames.size

    /**
     * Resolve anything callers may reasonably pass for a contributor to its attributed key.
     * Accepts the attributed key itself, any folded alias (a work email, a noreply address),
     * or a bare GitHub login.
     */
    fun resolveKey(identity: String): String? {
        val id = identity.trim().lowercase()
        if (id.isEmpty()) return null
        if (id in displayNames) return id
        // Aliases are lowercased, so the lowercased input matches; the first group holding it
        // wins.
        aliasesByKey.entries.firstOrNull { id in it.value }?.key?.let { return it }
        return loginsByKey.entries.firstOrNull { it.value.lowercase() == id }?.key
    }

    private fun normalizedEmail(commit: GitCommit): String? =
        commit.email.trim().lowercase().ifEmpty { null }

    private fun normalizedAuthor(commit: GitCommit): String? {
        val name = commit.author.trim().lowercase().replace(WHITESPACE, " ")
        return name.takeIf { it.isNotEmpty() && it !in PLACEHOLDER_NAMES }
    }

    private fun identityKey(commit: GitCommit): String {
        normalizedEmail(commit)?.let { return "e:$it" }
        normalizedAuthor(commit)?.let { return "n:$it" }
        return "u:${commit.author.trim().lowercase().ifEmpty { "Unknown" }}"
    }

    /** Root of [key] in the union-find forest, compressing the path on the way. */
    private fun find(key: String): String {
        var root = key
        while (true) {
            val parent = parents[root] ?: break
            if (parent == root) break
            root = parent
        }

        var cursor = key
        while (cursor != root) {
            // put returns the old parent, or null for a key never linked, which ends the walk at
            // the root; every node on the path is repointed straight at the root.
            cursor = parents.put(cursor, root) ?: root
        }
        return root
    }

    private fun union(left: String, right: String) {
        val root = find(left)
        val dominant = find(right)
        // The right-hand root becomes the parent, so merged groups end up rooted at a name node.
        if (root != dominant) parents[root] = dominant
    }

    private companion object {
        val WHITESPACE = Regex("\\s+")

        val NOREPLY_OWNER = Regex("""(?:\d+\+)?([^@+]+)@users\.noreply\.github\.com""")

        val PLACEHOLDER_NAMES = setOf(
            "unknown",
            "root",
            "admin",
            "administrator",
            "user",
            "dev",
            "developer",
            "ubuntu",
            "none",
            "me",
            "your name"
        )
    }
}
