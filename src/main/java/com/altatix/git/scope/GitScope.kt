package com.altatix.git.scope

import java.nio.file.Path

/**
 * The repositories counted for an open folder: the folder's own repository, or ([all]) every
 * repository below it, each with its dir relative to the folder.
 */
class GitScope(
    val parts: List<Part>,
    val all: Boolean,
) {
    /** A repository: the real path of its root and its dir under the open folder ("" for the folder itself). */
    data class Part(val folder: Path, val dir: String)

    /** The part dirs, in part order. */
    val repositories: List<String> = parts.map { it.dir }

    /** Names the scope by its part dirs. */
    val id: String = repositories.joinToString(",")

    /** The part holding [path] (a path relative to the open folder); the longest dir wins. */
    fun partOf(path: String): Part? =
        parts.filter { it.dir.isEmpty() || path == it.dir || path.startsWith(it.dir + "/") }
            .maxByOrNull { it.dir.length }
}
