/*
 * Gathers ten agent-activity card responses into one value that can be passed as a unit; being a
 * data class, it compares, hashes and prints field by field.
 */
package com.altatix.dashboard.agents

import com.altatix.client.response.dashboard.AgentCommandsResponse
import com.altatix.client.response.dashboard.AgentCorrectionsResponse
import com.altatix.client.response.dashboard.AgentCostResponse
import com.altatix.client.response.dashboard.AgentEditFailuresResponse
import com.altatix.client.response.dashboard.AgentFilesResponse
import com.altatix.client.response.dashboard.AgentOverviewResponse
import com.altatix.client.response.dashboard.AgentPromptsResponse
import com.altatix.client.response.dashboard.AgentRhythmResponse
import com.altatix.client.response.dashboard.AgentSurvivalResponse
import com.altatix.client.response.dashboard.AgentToolsResponse

/**
 * The agent-activity cards, one response per card.
 */
data
/**
 * Every field is non-null and has no default, so a value can exist only once all ten responses are
 * built; copy can replace one card and keep the others.
 */
class AgentCards(
    val overview: AgentOverviewResponse,
    val files: AgentFilesResponse,
    val edits: AgentEditFailuresResponse,
    val commands: AgentCommandsResponse,
    val cost: AgentCostResponse,
    val corrections: AgentCorrectionsResponse,
    val tools: AgentToolsResponse,
    val rhythm: AgentRhythmResponse,
    val prompts: AgentPromptsResponse,
    val survival: AgentSurvivalResponse,
)
