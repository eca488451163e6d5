package com.altatix.client.response

/** An error's code and message. */
data class ErrorResponse(
    val code: String,
    val message: String,
)
