package app.dashboard

import com.altatix.git.GitRemoval
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

/**
 * Binary encoding of the removed-line signal for the analysis cache. Each removal is
 * written as path, origin and line count. A null list is kept apart from an empty one.
 */
object RemovalCodec {

  /**
   * Wraps the list so that decode can return null for an unreadable payload while removals stays
   * null for a stored null list.
   */
  class DecodedRemovals(val removals: List<GitRemoval>?)

  private const val VERSION = 1

  fun encode(removals: List<GitRemoval>?): ByteArray = ByteArrayOutputStream().also { bytes ->
    DataOutputStream(DeflaterOutputStream(bytes)).use { out ->
      out.writeByte(VERSION)
      // A null list is written as false with count 0, which is how decode tells it from an empty
      // list.
      out.writeBoolean(removals != null)
      out.writeInt(removals?.size ?: 0)
      removals?.forEach {
        with(FileChangeCodec) { out.writeString(it.path) }
        with(FileChangeCodec) { out.writeString(it.origin) }
        out.writeInt(it.lines)
      }
    }
  }.toByteArray()

  fun decode(bytes: ByteArray): DecodedRemovals? = try {
    DataInputStream(InflaterInputStream(ByteArrayInputStream(bytes))).use { stream ->
      if (stream.readUnsignedByte() != VERSION) return null
      val hasValue = stream.readBoolean()
      val count = stream.readInt()
      // A null list carries no entries, so a count claiming some is the payload of another shape.
      if (count !in 0..5_000_000 || (!hasValue && count != 0)) return null
      // Capacity is capped so a large claimed count cannot preallocate before entries are actually
      // read.
      val removals = ArrayList<GitRemoval>(count.coerceAtMost(1024))
      repeat(count) {
        removals += GitRemoval(
          path = with(FileChangeCodec) { stream.readString() },
          origin = with(FileChangeCodec) { stream.readString() },
          lines = stream.readInt(),
        )
      }
      // Trailing bytes reject the payload.
      if (stream.read() != -1) return null
      DecodedRemovals(if (hasValue) removals else null)
    }
  } catch (e: Throwable) {
    // Any failure, such as bad deflate data or truncation, means no usable entry.
    null
  }
}
