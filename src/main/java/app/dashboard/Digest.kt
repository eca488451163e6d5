package app.dashboard

import java.security.MessageDigest

/** Fingerprints of texts. */
object Digest {
    /** The SHA-256 of [text] (UTF-8), as lowercase hex. */
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
