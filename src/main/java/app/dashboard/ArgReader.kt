/*
 * Pulls typed values out of a tool call's JSON arguments. Absent or unusable values become null,
 * or, for required text, a refusal the model sees.
 */
package app.dashboard

import com.altatix.ai.ModelJson
import tools.jackson.databind.JsonNode

/** Reads a tool call's arguments. */
object ArgReader {
    /** The text of [field], or null when it is missing, null or blank. Numbers and booleans read as text. */
    fun optString(node: JsonNode, field: String): String? = ModelJson.text(node, field)?.takeIf { it.isNotBlank() }

    /** The text of [field]; a missing one is refused back to the model. */
    fun requireString(node: JsonNode, field: String): String =
        optString(node, field) ?: throw ReviewRejectedException("Give `$field`.")

    /** [field] as a whole number, written as a number or as a numeric string; null otherwise. */
    fun optInt(node: JsonNode, field: String): Int? {
        val value = node.get(field) ?: return null
        // A number outside the int range falls through to null. A string is trimmed first, so " 42
        // " gives 42, while "4.2" or "abc" give null.
        if (value.isNumber && value.canConvertToInt()) return value.asInt()
        if (value.isString) return value.asString().trim().toIntOrNull()
        return null
    }
}
