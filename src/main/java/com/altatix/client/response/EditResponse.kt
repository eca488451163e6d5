package com.altatix.client.response

/** A file written into the open folder and its version after the write. */
data class EditResponse(
    val path: String,
    val version: String,
)
