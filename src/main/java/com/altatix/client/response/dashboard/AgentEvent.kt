package com.altatix.client.response.dashboard

import com.altatix.client.response.ErrorResponse

/**
 * One event of a background run: "started", "step", "review", "answer", "error" or "done",
 * with what that kind carries.
 */
data class AgentEvent(
    val type: String,
    val runId: String? = null,
    val step: AgentStep? = null,
    val review: AuthorReviewResponse? = null,
    val answer: AuthorChatResponse? = null,
    val error: ErrorResponse? = null,
)

/** One step of a run: a tool call, its result or a note. */
data class AgentStep(
    val kind: String,
    val text: String?,
    val tool: String?,
    val detail: String?,
)
