/*
 * Orders AgentRangeFile values by agent in descending natural order; arguments of any other type
 * throw ClassCastException.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentRangeFile

class RangeFileAgentComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentRangeFile)
        val b = (b as AgentRangeFile)
        return compareValues(
            b.agent,
            a.agent,
        )
    }
}
