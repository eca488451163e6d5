package com.altatix.ai.session

/**
 * One step of an agent session, as it is reported while the session runs: the model's text, a tool
 * call, its result or its rejection, a compaction.
 */
class SessionStep(
    val kind: String,
    val text: String?,
    val tool: String?,
    val detail: String?,
)
