/*
 * Three places a Work can point to, two of them with factory functions.
 */
package com.altatix.notification

/** Where the result of a piece of work is seen. */
enum class Link {
    Dashboard,
    AgentLogs,
    Git;

    companion object {
        fun dashboard(): Link = Dashboard

        fun agentLogs(): Link = AgentLogs
    }
}
