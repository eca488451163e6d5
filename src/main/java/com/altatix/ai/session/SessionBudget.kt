package com.altatix.ai.session

/**
 * The limits of one agent session: model turns, tool calls (final tools are not counted), the whole
 * session's time, one tool call's time, and how many tool rounds the history holds before the older
 * ones are compacted.
 */
class SessionBudget(
    val maxTurns: Int,
    val maxToolCalls: Int,
    val maxMillis: Long,
    val toolMillis: Long,
    val compactAfter: Int = 8,
)
