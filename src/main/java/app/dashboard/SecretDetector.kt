/*
 * Scans text with a fixed list of regular expressions built by create, returning one Finding per
 * match. When a pattern has capture groups, the last non-empty group becomes the secret. For
 * "password: hunter2hunter" only the value is hidden, not the name. A pattern without groups
 * yields the whole match. Findings from different patterns may cover the same text, and nothing is
 * deduplicated.
 */
package app.dashboard

/**
 * Finds secrets written in a text: provider keys and tokens by their shape, private key blocks, and
 * values given to names such as password, secret, token or api key.
 */
class SecretDetector private constructor(
    private val patterns: List<Regex>,
) {
    /** One secret found; [secret] is the text to hide. */
    class Finding(val secret: String)

    /** Every secret in [text], in the order of the patterns. The last group of a match is the secret. */
    fun scan(text: String): List<Finding> = patterns.flatMap { regex ->
        regex.findAll(text).map { match ->
            Finding(match.groupValues.drop(1).lastOrNull { it.isNotEmpty() } ?: match.value)
        }.toList()
    }

    companion object {
        /**
         * The bearer pattern captures only the token after the word. The URL pattern captures only
         * the password between "user:" and "@". The named-value pattern needs at least eight value
         * characters.
         */
        fun create(): SecretDetector = SecretDetector(
            listOf(
                Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----"),
                Regex("\\b(?:AKIA|ASIA)[0-9A-Z]{16}\\b"),
                Regex("\\b(?:gh[pousr]_[A-Za-z0-9]{30,}|github_pat_[A-Za-z0-9_]{30,})"),
                Regex("\\bsk-[A-Za-z0-9_-]{20,}"),
                Regex("\\bxox[abprs]-[A-Za-z0-9-]{10,}"),
                Regex("\\bAIza[0-9A-Za-z_-]{35}"),
                Regex("\\beyJ[A-Za-z0-9_-]{10,}\\.eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}"),
                Regex("(?i)\\bbearer\\s+([A-Za-z0-9._~+/-]{16,}=*)"),
                Regex(
                    "(?i)\\b(?:password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|client[_-]?secret)\\b" +
                        "[\"']?\\s*[:=]\\s*[\"']?([^\\s\"',;]{8,})"
                ),
                Regex("\\b[a-z][a-z0-9+.-]*://[^/\\s:@]+:([^/\\s@]+)@"),
            ),
        )
    }
}
