/*
 * Packs file-change lists into a deflate-compressed binary form and reads them back. For each
 * change, encode writes a status index, line counts, the binary flag, the path and an optional old
 * path, and decode reads them in the same order. Strings share a length-prefix scheme through
 * writeString and readString. decode returns null instead of throwing on malformed input.
 */
package app.dashboard

import com.altatix.git.history.GitFileChange
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

object FileChangeCodec {
    private const val VERSION = 1
    private val STATUS_NAMES = listOf("added", "modified", "deleted", "renamed")

    fun encode(changes: List<GitFileChange>): ByteArray {
        val buffer = ByteArrayOutputStream()
        // The buffer is read only after use closes the stream, because closing finishes the
        // deflater and flushes its tail.
        DataOutputStream(DeflaterOutputStream(buffer)).use { out ->
            out.writeByte(VERSION)
            out.writeInt(changes.size)
            for (change in changes) {
                // 255 marks a status outside the known list, written out in full
                val index = STATUS_NAMES.indexOf(change.status)
                out.writeByte(if (index < 0) 255 else index)
                if (index < 0) out.writeString(change.status)
                out.writeInt(change.added)
                out.writeInt(change.removed)
                out.writeBoolean(change.binary)
                out.writeString(change.path)
                out.writeBoolean(change.oldPath != null)
                change.oldPath?.let { out.writeString(it) }
            }
        }
        return buffer.toByteArray()
    }

    /**
     * runCatching turns any read failure, including the require checks in readString, into null.
     */
    fun decode(bytes: ByteArray): List<GitFileChange>? = runCatching {
        DataInputStream(InflaterInputStream(ByteArrayInputStream(bytes))).use { input ->
            if (input.readUnsignedByte() != VERSION) return@use null
            val count = input.readInt()
            if (count !in 0..5_000_000) return@use null
            // Capacity is capped at 1024 so a large bogus count cannot preallocate a huge list.
            val out = ArrayList<GitFileChange>(count.coerceAtMost(1024))
            repeat(count) {
                val index = input.readUnsignedByte()
                val status = if (index == 255) input.readString()
                else STATUS_NAMES.getOrNull(index) ?: return@use null
                val added = input.readInt()
                val removed = input.readInt()
                val binary = input.readBoolean()
                val path = input.readString()
                val oldPath = if (input.readBoolean()) input.readString() else null
                out.add(GitFileChange(path, oldPath, status, added, removed, binary))
            }
            // Leftover bytes after the last record mean the data does not match what encode wrote,
            // so it is rejected.
            if (input.read() != -1) return@use null
            out
        }
    }.getOrNull()

    // A negative length marks a string stored as UTF-16 chars, used when it holds surrogates
    fun DataOutputStream.writeString(s: String) {
        if (s.any { it.isSurrogate() }) {
            // The length is shifted down by one so even an empty string gets a negative value. For
            // example, three chars are written as -4 and readString recovers 3.
            writeInt(-s.length - 1)
            writeChars(s)
        } else {
            val bytes = s.toByteArray()
            writeInt(bytes.size)
            write(bytes)
        }
    }

    fun DataInputStream.readString(): String {
        val n = readInt()
        if (n < 0) {
            val length = -(n + 1)
            require(length in 0..1_048_576) { "not a text" }
            return CharArray(length) { readChar() }.concatToString()
        }
        require(n <= 1_048_576) { "not a text" }
        val bytes = readNBytes(n)
        require(bytes.size == n) { "cut short" }
        return String(bytes)
    }
}
