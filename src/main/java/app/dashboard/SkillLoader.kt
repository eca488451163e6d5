/*
 * Builds one SessionSkill per requested name. It reads each markdown resource, splits an optional
 * front-matter header from the body, and reads the header lines as key and value pairs. A missing
 * resource stops the whole load with an exception.
 */
package app.dashboard

import com.altatix.ai.session.SessionSkill

/**
 * Loads skills from resource texts `<dir>/<name>.md`. A text may start with a header between `---`
 * lines: `description:` (one line the model sees before reading it) and `tools:` (the tools reading
 * it unlocks, comma-separated).
 */
object SkillLoader {
    fun load(dir: String, names: List<String>, classLoader: ClassLoader): List<SessionSkill> = names.map { name ->
        val resource = "$dir/$name.md"
        val text = classLoader.getResourceAsStream(resource)?.use { String(it.readAllBytes(), Charsets.UTF_8) }
            ?: throw IllegalStateException("The skill $resource is missing.")
        // Passing "" as the missing value means a header without a closing "\n---" counts as no
        // header, and the whole text becomes the body.
        val header = if (text.startsWith("---\n")) text.substring(4).substringBefore("\n---", "") else ""
        // Skips the opening "---\n", the header and the "\n---" closer. For "---\na: b\n---\nBody"
        // the header "a: b" has length 4, so the body starts at 12 as "\nBody", which is trimmed
        // later.
        val body = if (header.isEmpty()) text else text.substring(4 + header.length + 4)
        // Each line splits at its first colon, so values may contain colons. A repeated key keeps
        // its last value.
        val fields = header.lines().filter { ':' in it }.associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        SessionSkill(
            name = name,
            description = fields["description"].orEmpty(),
            text = body.trim(),
            tools = fields["tools"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() },
        )
    }
}
