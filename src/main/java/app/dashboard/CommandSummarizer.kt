package app.dashboard

/**
 * A command's display label: the shape of the first command in a chain that
 * is not a `cd`, with the program name and at most two word arguments after
 * it (`npm install`, `git commit`). Flags, paths, quotes and other arguments
 * that vary between calls are left out.
 */
object CommandSummarizer {
    private val SEPARATOR_PATTERN = Regex("""\s*(&&|\|\||;|\|)\s*""")
    /**
     * An unmatched quote is left in place.
     */
    private val QUOTED_PATTERN = Regex("\"[^\"]*\"|'[^']*'")

    fun summarizeCommand(command: String): String {
        // Quoted strings are arguments by definition: a `-m "feat: x"` must not
        // donate a word to the shape.
        val unquoted = QUOTED_PATTERN.replace(command, " ")

        val segments = unquoted.split(SEPARATOR_PATTERN).map(String::trim)
        // For cd app && git commit -m "x", the quote is blanked, the cd is skipped and the label
        // is git commit.
        val main = segments.firstOrNull { it.isNotEmpty() && !it.startsWith("cd ") && it != "cd" }
            ?: return ""

        val parts = main.split(Regex("\\s+"))
            // Environment assignments come before the program name.
            .dropWhile { it.contains('=') && !it.startsWith("-") }
        val program = parts.firstOrNull() ?: return ""

        val args = parts.drop(1)
            .filter { it.isWordArgument() }
            .take(2)

        return (listOf(program) + args).joinToString(" ")
    }

    /** Paths, quotes, globs, operators and env assignments carry the specifics,
     * and the specifics are exactly what varies within a group. */
    private fun String.isWordArgument(): Boolean =
        isNotEmpty() &&
            !startsWith("-") &&
            first() !in "\"'$<>(`" &&
            '/' !in this &&
            '=' !in this &&
            '.' !in this &&
            any { it.isLetter() }
}
