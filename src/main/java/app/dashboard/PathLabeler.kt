package app.dashboard

import java.nio.file.Path

/**
 * Turns raw repository paths into what the team screens show: an area name and a
 * readable label. When no code map answers, the first path segment names the area and
 * the label falls back to the path itself.
 */
class PathLabeler(private val resolver: CodeMapLookup?) {

  /**
   * A path with no '/' yields an empty area name.
   */
  fun areaOf(path: String): String = resolver?.moduleOf(path) ?: path.substringBefore('/', "")

  /**
   * A blank title falls through to the path; an empty path shows "(root)".
   */
  fun labelFor(path: String): String =
    resolver?.titleOf(path)?.ifBlank { null } ?: path.ifEmpty { "(root)" }

  companion object {
    /** True for a non-blank path that is not absolute. */
    fun isRelativePath(path: String?) =
      !path.isNullOrBlank() && !Path.of(path).isAbsolute
  }
}
