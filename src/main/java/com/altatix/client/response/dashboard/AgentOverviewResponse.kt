package com.altatix.client.response.dashboard

/** The agent-log overview: sessions, prompts, days, tokens and tool calls in the range. */
data class AgentOverviewResponse(
    val agents: List<String>,
    val sessions: Int,
    val sessionsInView: Int,
    val prompts: Int,
    val days: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val calls: Int,
    val failed: Int,
    val denied: Int,
    val interrupted: Int,
    val firstAt: Long?,
    val lastAt: Long?,
)
