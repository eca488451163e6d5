/*
 * Extracts distinct commit shas from text in first-seen order, so a sha repeated in the text
 * appears once.
 */
package app.dashboard

/** Finds commit shas written in a text. */
object ShaExtractor {
    /** 7 to 40 lowercase hex characters standing alone, with at least one digit (so words are skipped). */
    private val SHA = Regex("""\b(?=[0-9a-f]*[0-9])[0-9a-f]{7,40}\b""")

    fun extract(text: String): Set<String> = SHA.findAll(text).mapTo(LinkedHashSet()) { it.value }
}
