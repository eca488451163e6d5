package com.altatix.client.response.dashboard

/** Where a note can go: the rule files, the skills, and the session notes already in each rule file. */
data class AgentNoteTargetsResponse(
    val ruleFiles: List<String>,
    val skills: List<String>,
    val sessionNotes: Map<String, String>,
)
