package com.altatix.client.response.dashboard

/** Agents' read and edit calls rolled up on the code map's layers; [unmapped] counts calls off the map. */
data class AgentLayersResponse(
    val coverable: Boolean,
    val layers: List<AgentLayer>,
    val unmapped: Int,
)

/** One layer: its files, the calls into it, and the turns that touched it and were corrected. */
data class AgentLayer(
    val id: String,
    val title: String,
    val files: Int,
    val reads: Int,
    val edits: Int,
    val failed: Int,
    val failedEdits: Int,
    val turns: Int,
    val corrected: Int,
    val modules: List<AgentLayerModule>,
)

/** One module inside a layer and the calls into it. */
data class AgentLayerModule(
    val id: String,
    val title: String,
    val reads: Int,
    val edits: Int,
    val failed: Int,
)
