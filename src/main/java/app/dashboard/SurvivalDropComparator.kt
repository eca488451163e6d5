/*
 * Ranks AgentSurvivalGroup values by rewrittenSoon plus dropped, largest first; for example 3+4
 * sorts ahead of 5+1.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentSurvivalGroup

class SurvivalDropComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentSurvivalGroup)
        val b = (b as AgentSurvivalGroup)
        return compareValues(
            b.rewrittenSoon + b.dropped,
            a.rewrittenSoon + a.dropped,
        )
    }
}
