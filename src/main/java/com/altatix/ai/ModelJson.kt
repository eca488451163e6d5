package com.altatix.ai

import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Reads JSON out of a model's text leniently: a reply wrapped in a code fence, or with words around
 * the object, still parses; fields of the wrong type read as absent.
 */
object ModelJson {
    private val mapper = JsonMapper.builder().build()

    /**
     * The JSON object in [text]: the whole text, or from its first `{` to its last `}` (which drops a
     * code fence and words around it); null when none parses.
     */
    fun parse(text: String?): JsonNode? {
        val trimmed = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        read(trimmed)?.takeIf { it.isObject }?.let { return it }
        val start = trimmed.indexOf('{')
        val end = trimmed.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return read(trimmed.substring(start, end + 1))?.takeIf { it.isObject }
    }

    /** The elements of the array [field] of [node]; empty when it is missing or not an array. */
    fun array(node: JsonNode?, field: String): List<JsonNode> {
        val value = node?.get(field) ?: return emptyList()
        return if (value.isArray) value.toList() else emptyList()
    }

    /** The text of [field] of [node] (a number reads as its digits); null when missing, null or a container. */
    fun text(node: JsonNode?, field: String): String? {
        val value = node?.get(field) ?: return null
        if (value.isNull || value.isContainer) return null
        return value.asString()
    }

    /** The texts in the array [field] of [node], blank ones and containers left out. */
    fun stringArray(node: JsonNode?, field: String): List<String> =
        array(node, field).filter { !it.isNull && !it.isContainer }.map { it.asString() }.filter { it.isNotBlank() }

    private fun read(text: String): JsonNode? = try {
        mapper.readTree(text)
    } catch (e: JacksonException) {
        null
    }
}
