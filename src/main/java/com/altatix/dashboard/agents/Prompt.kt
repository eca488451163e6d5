package com.altatix.dashboard.agents

/**
 * Only at is required; the flags default to false and the texts to null.
 */
data class Prompt(
    val at: Long,

    /** the user stopped the turn that was running */
    val interrupt: Boolean = false,

    /** this turn corrects what the previous one produced */
    val correction: Boolean = false,

    /** a correction's first non-blank line, secrets masked */
    val said: String? = null,

    /** raw text, when the agent stored it */
    val text: String? = null,
)
