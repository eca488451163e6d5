package com.altatix.client.response.dashboard

/** Questions the agents asked again and again, clustered. */
data class AgentQuestionsResponse(
    val clusters: List<AgentQuestionCluster>,
    val totalAsked: Int,
    val more: Int,
)

/** One repeated question: its wording, how often and in how many sessions, the options and answers. */
data class AgentQuestionCluster(
    val example: String,
    val count: Int,
    val sessions: Int,
    val lastAt: Long,
    val variants: List<String>,
    val options: List<String>,
    val answers: List<AgentQuestionAnswer>,
)

/** One distinct answer and how often it was given. */
data class AgentQuestionAnswer(
    val text: String,
    val count: Int,
)
