/*
 * Holds the single shared Jackson mapper, built with Kotlin support, and writes any value as a
 * JSON string.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder

/** The one JSON mapper: writes responses, reads stored JSON back into Kotlin data classes. */
object Json {
    val mapper: JsonMapper = jacksonMapperBuilder().build()

    /** [value] as a JSON string. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
