package app.dashboard

/**
 * Masks every secret the detector finds in a text with bullets.
 */
internal object SecretMasker {
    private const val MASK = "••••"

    /** Built lazily, on first use. */
    private val detector by lazy { SecretDetector.create() }

    fun mask(text: String): String {
        val findings = detector.scan(text)
        // Empty finds are dropped, since replacing an empty string would put the mask between
        // every character.
        val secrets = findings.map { it.secret }.filter { it.isNotEmpty() }.distinct()
        return secrets.fold(text) { acc, secret -> acc.replace(secret, MASK) }
    }
}
