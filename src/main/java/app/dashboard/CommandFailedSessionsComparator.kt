/*
 * Orders AgentCommand values by failedSessions descending, so commands with the most failed
 * sessions come first.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentCommand

class CommandFailedSessionsComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentCommand)
        val b = (b as AgentCommand)
        return compareValues(
            b.failedSessions,
            a.failedSessions,
        )
    }
}
