package app.dashboard

// Tool stderr often wraps the actual diagnostic in noise: "Error: Exit
// code 2\nERROR[gradle]\ne: file:///…/Foo.kt:1:1 Unresolved reference:
// broken_function" or "<tool_use_error>...</tool_use_error>". This pulls
// the most informative line out — preferring lines that contain a signal
// word ("e: file:", "Unresolved", "error", "failed", "not found", …),
// falling back to the first non-empty line. Tool-use-error tags are
// stripped and bare exit-code lines are skipped.
object ErrorLineExtractor {

    // "e: file:" is the Kotlin compiler's error prefix; the others
    // match common English signal words.
    private val errorMarkers = listOf(
        "e: file:",
        "unresolved",
        "error",
        "failed",
        "failure",
        "exception",
        "not found",
        "cannot",
        "can't",
        "denied",
        "no such",
    )

    /**
     * This must match the whole trimmed line, so "Error: Exit code 2" is dropped before the
     * "error" marker could pick it.
     */
    private val exitCodePattern = Regex("^(Error: )?Exit code \\d+$")
    private val toolUseErrorTagPattern = Regex("</?tool_use_error>")

    fun firstErrorLine(text: String?): String? {
        val lines = (text ?: "")
            .lineSequence()
            .map { stripToolTags(it) }
            .filter { isMeaningfulLine(it) }
            .toList()
        // The first line with a marker wins, otherwise the first remaining line. Null text, or
        // only blank and exit-code lines, gives null.
        return lines.firstOrNull { line ->
            errorMarkers.any { line.contains(it, ignoreCase = true) }
        } ?: lines.firstOrNull()
    }

    /**
     * "<tool_use_error>foo</tool_use_error>" becomes "foo", trimmed so the emptiness and exit-code
     * checks see bare text.
     */
    private fun stripToolTags(s: String): String =
        s.replace(toolUseErrorTagPattern, "").trim()

    private fun isMeaningfulLine(s: String): Boolean {
        if (s.isEmpty()) return false
        if (exitCodePattern.matches(s)) return false
        return true
    }
}
