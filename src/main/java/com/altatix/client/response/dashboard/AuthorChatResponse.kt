package com.altatix.client.response.dashboard

/** An answer about an author: the text, the facts it names, what was read, and shas it mentions. */
data class AuthorChatResponse(
    val coverage: DashboardCoverage,
    val author: Person,
    val answer: String,
    val evidence: List<InsightEvidence>,
    val toolNotes: List<String>,
    val mentionedShas: List<String>,
    val model: String?,
)
