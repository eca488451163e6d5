package app.dashboard

/**
 * Fingerprints lines of code.
 *
 * A line that is too short or trivial to fingerprint reliably (fewer than 8
 * characters after trimming, or fewer than 4 letters/digits, e.g. blank, `}`,
 * `}),`, `return`) returns null, so generic lines don't collide.
 */
object DiffLineHasher {
  fun lineHash(line: String): Int? {
    // Trimming makes lines that differ only in indentation share a fingerprint.
    val t = line.trim()
    if (t.length < 8) return null
    // This counts letters and digits, not words: "} else {" passes with 8 characters and 4
    // letters.
    val lettersAndDigits = t.count { it.isLetterOrDigit() }
    if (lettersAndDigits < 4) return null
    // Distinct lines can share a hashCode.
    return t.hashCode()
  }

  fun hashLines(text: String): Set<Int> =
    text.lineSequence().mapNotNull { lineHash(it) }.toHashSet()

  /** Fingerprints of added diff lines (`+…`, not the `+++` header). */
  fun addedLineHashes(lines: List<String>): List<Int> =
    lines.filter { it.startsWith("+") && !it.startsWith("+++") }
      .mapNotNull { lineHash(it.substring(1)) }
      .distinct()

  /** Fingerprints of removed diff lines (`-…`, not the `---` header). */
  fun removedLineHashes(lines: List<String>): List<Int> =
    lines.filter { it.startsWith("-") && !it.startsWith("---") }
      .mapNotNull { lineHash(it.substring(1)) }
      .distinct()
}
