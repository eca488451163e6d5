package com.altatix.agentreplay.reader

import com.altatix.client.response.AgentItemResponse

/** One thing a session log says, as a reader hands it to the session's reduction. */
sealed interface ReplayRead {
    /** Who and where: the latest values the log gave; [at] is the session's start. */
    data class Meta(val sessionId: String?, val branch: String?, val model: String?, val at: Long?) : ReplayRead

    /** A prompt the person wrote; it starts the turn [id]. */
    data class Turn(val id: String, val at: Long, val prompt: String) : ReplayRead

    /** The agent finished its turn. */
    data class TurnEnd(val at: Long) : ReplayRead

    /** A message, a notice, or a tool call (sent again under its id when its result arrives). */
    data class Step(val item: AgentItemResponse) : ReplayRead

    /** A file was edited. */
    data class Edit(val at: Long) : ReplayRead

    /** Tokens: cumulative totals when [absolute], else one message's share; [input] includes the cache tokens. */
    data class Usage(
        val absolute: Boolean,
        val input: Long,
        val output: Long,
        val cacheRead: Long,
        val cacheWrite: Long,
    ) : ReplayRead
}
