package com.altatix.ai.session

/**
 * A skill a session can read: how to judge one thing, and the [tools] reading it unlocks.
 */
class SessionSkill(
    val name: String,
    val description: String,
    val text: String,
    val tools: List<String>,
)
