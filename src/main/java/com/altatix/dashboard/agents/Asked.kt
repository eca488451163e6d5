package com.altatix.dashboard.agents

/**
 * One question the agent put to the user, with the offered options and the
 * answer, if any.
 */
data
/**
 * The defaults allow a question with no options and no answer yet.
 */
class Asked(
    val turn: Int,
    val at: Long,
    val question: String,
    val options: List<String> = emptyList(),
    val answer: String? = null,
)
