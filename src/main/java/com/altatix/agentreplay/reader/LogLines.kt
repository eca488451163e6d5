/*
 * Helpers shared by the log readers: they parse a line into an object node, read string fields and
 * ISO times, make paths relative to the session root, and build the compaction notice and edit
 * diffs. Bad input gives null, or the input unchanged, rather than an exception.
 */
package com.altatix.agentreplay.reader

import com.altatix.client.Json
import com.altatix.client.response.AgentItemResponse
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.invariantSeparatorsPathString
import tools.jackson.databind.JsonNode

/** What both readers need from a JSON line, and the notice both send. */
internal object LogLines {
    /** The line's object, or null for a blank or broken line. */
    fun parse(line: String): JsonNode? =
        runCatching { Json.mapper.readTree(line) }.getOrNull()?.takeIf { it.isObject }

    /**
     * Only a string value reads; a number, null, container or null node gives null.
     */
    fun text(node: JsonNode?, field: String): String? =
        node?.get(field)?.takeIf { it.isString }?.stringValue()

    /** An ISO-8601 time as epoch milliseconds. */
    fun time(value: String?): Long? =
        value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    /** A path relative to [root] with "/"; one outside it stays as it is. */
    fun relative(root: Path, raw: String?): String? {
        // A blank or unparseable path comes back as given, and a relative one is only normalized.
        if (raw.isNullOrBlank()) return null
        val path = runCatching { Path.of(raw) }.getOrNull() ?: return raw
        if (!path.isAbsolute) return path.normalize().invariantSeparatorsPathString
        val normal = path.normalize()
        // startsWith compares whole path elements: with root /w/app, /w/app/src/A.kt gives
        // src/A.kt, while /w/apple/x stays as given.
        return if (normal.startsWith(root)) root.relativize(normal).invariantSeparatorsPathString else raw
    }

    /** A compaction in the log, as the notice the session facts count. */
    fun compaction(id: String, turnId: String, at: Long): ReplayRead.Step = ReplayRead.Step(
        AgentItemResponse(
            id = id, turnId = turnId, kind = "notice", text = "The conversation was compacted.", startedAt = at, status = "done",
        ),
    )

    /** The lines of an edit: what it took out, then what it put in. */
    fun diff(removed: String?, added: String?): List<String> =
        removed?.lines().orEmpty().map { "-$it" } + added?.lines().orEmpty().map { "+$it" }
}
