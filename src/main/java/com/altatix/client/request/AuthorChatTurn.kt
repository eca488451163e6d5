package com.altatix.client.request

/** One earlier exchange of a conversation about an author. */
data class AuthorChatTurn(
    val question: String,
    val answer: String,
)
