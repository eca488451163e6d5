package com.altatix.dashboard.agents

/**
 * What later happened to one of the session's added lines.
 */
enum class LineOutcome {
    KEPT,

    UNCOMMITTED,

    REWRITTEN_SOON,

    REWRITTEN,

    DROPPED,

    UNKNOWN,
}
