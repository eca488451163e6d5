package app.dashboard

/**
 * A fetched avatar: the raw bytes plus their media type, which is sniffed from
 * the magic bytes.
 */
class AvatarImage(val bytes: ByteArray, val mimeType: String) {

    companion object MimeSniffer {

        /** The image media type recognised from [bytes]' magic number, or null. */
        internal fun detect(bytes: ByteArray): String? = when {
            bytes.matchesMagic(0x89, 0x50, 0x4E, 0x47) -> "image/png"
            bytes.matchesMagic(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            bytes.matchesMagic(0x47, 0x49, 0x46, 0x38) -> "image/gif"
            // The length check must come first, because reading four characters from offset 8
            // throws on input shorter than 12 bytes.
            bytes.size >= 12 && bytes.matchesMagic(0x52, 0x49, 0x46, 0x46) && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            else -> null
        }

        /**
         * Input shorter than the magic never matches, so truncated data yields null instead of an
         * index error.
         */
        private fun ByteArray.matchesMagic(vararg magic: Int): Boolean =
            size >= magic.size && magic.indices.all { this[it] == magic[it].toByte() }
    }
}
