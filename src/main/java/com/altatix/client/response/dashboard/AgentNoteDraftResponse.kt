package com.altatix.client.response.dashboard

/** A drafted rule or skill; [name] for a skill, [model] the model that wrote it. */
data class AgentNoteDraftResponse(
    val text: String,
    val name: String? = null,
    val model: String? = null,
)
