package com.altatix.dashboard.agents

/**
 * Everything a parser read from one session: who ran it, when, token totals, prompts, tool uses and
 * questions asked.
 */
data class SessionFacts(
    val agent: String,
    val sessionId: String,
    val branch: String? = null,
    val model: String? = null,
    val startedAt: Long = 0L,
    val endedAt: Long = 0L,
    val compactions: Int = 0,
    val inputTokens: Long = 0L,
    val outputTokens: Long = 0L,
    val cacheReadTokens: Long = 0L,
    val cacheWriteTokens: Long = 0L,
    val prompts: List<Prompt> = emptyList(),
    val tools: List<ToolUse> = emptyList(),
    val questions: List<Asked> = emptyList(),
)
