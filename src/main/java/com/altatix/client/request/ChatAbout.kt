package com.altatix.client.request

/** A thing attached to a question: its kind (commit, file, area, person, score…) and id. */
data class ChatAbout(
    val kind: String,
    val id: String,
)
