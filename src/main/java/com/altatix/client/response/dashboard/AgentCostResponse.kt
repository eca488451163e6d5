package com.altatix.client.response.dashboard

/** Tokens and estimated cost per branch, with totals and the models without a price. */
data class AgentCostResponse(
    val branches: List<AgentBranchCost>,
    val inputTokens: Long,
    val cacheReadTokens: Long,
    val cacheWriteTokens: Long,
    val outputTokens: Long,
    val estimatedCostUsd: Double?,
    val unpricedModels: List<String>,
    val more: Int,
)

/** One branch's sessions, prompts, tokens, estimated cost and models. */
data class AgentBranchCost(
    val branch: String?,
    val sessions: Int,
    val prompts: Int,
    val inputTokens: Long,
    val cacheReadTokens: Long,
    val cacheWriteTokens: Long,
    val outputTokens: Long,
    val estimatedCostUsd: Double?,
    val models: List<String>,
    val firstAt: Long?,
    val lastAt: Long?,
)
