package com.altatix.client.response.dashboard

/** What became of agent-added lines: overall, per area, branch and path. */
data class AgentSurvivalResponse(
    val overall: AgentSurvivalGroup,
    val byArea: List<AgentSurvivalGroup>,
    val byBranch: List<AgentSurvivalGroup>,
    val byPath: List<AgentSurvivalGroup>,
    val unknown: Int,
    val byPathTruncated: Int,
)

/** One group's followed lines by outcome. */
data class AgentSurvivalGroup(
    val id: String,
    val label: String,
    val lines: Int,
    val kept: Int,
    val uncommitted: Int,
    val rewrittenSoon: Int,
    val rewritten: Int,
    val dropped: Int,
)
