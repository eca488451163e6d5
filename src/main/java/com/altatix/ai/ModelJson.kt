/*
 * Pulls one JSON object out of free model text and reads its fields without throwing. parse trims
 * the text to its outermost braces, and the field helpers turn a wrong type into null or an empty
 * list.
 */
package com.altatix.ai

import com.altatix.client.Json
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * Reads JSON out of a model's text leniently: a reply wrapped in a code fence, or with words around
 * the object, still parses; fields of the wrong type read as absent.
 */
object ModelJson {
    /**
     * The JSON object in [text], from its first `{` to its last `}` (which drops a code fence and
     * words around it); null when none parses.
     */
    fun parse(text: String?): JsonNode? {
        // A null text, no '{', or a last '}' before the first '{' gives null; "Sure: {\"a\":1}
        // done" parses {"a":1}.
        val start = text?.indexOf('{') ?: return null
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return read(text.substring(start, end + 1))?.takeIf { it.isObject }
    }

    /** The elements of the array [field] of [node]; empty when it is missing or not an array. */
    fun array(node: JsonNode?, field: String): List<JsonNode> {
        val value = node?.get(field) ?: return emptyList()
        return if (value.isArray) value.toList() else emptyList()
    }

    /** The text of [field] of [node] (a number reads as its digits); null when missing, null or a container. */
    fun text(node: JsonNode?, field: String): String? {
        val value = node?.get(field) ?: return null
        // asString renders scalars as text, so true reads as "true" and 3 as "3".
        if (value.isNull || value.isContainer) return null
        return value.asString()
    }

    /** The texts in the array [field] of [node], blank ones and containers left out. */
    fun stringArray(node: JsonNode?, field: String): List<String> =
        array(node, field).filter { !it.isNull && !it.isContainer }.map { it.asString() }.filter { it.isNotBlank() }

    /**
     * Only Jackson's parse errors are caught here, and they become null.
     */
    private fun read(text: String): JsonNode? = try {
        Json.mapper.readTree(text)
    } catch (e: JacksonException) {
        null
    }
}
