/*
 * Ranks AgentSurvivalGroup values so that groups with more lines come before groups with fewer.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentSurvivalGroup

class SurvivalLinesRankComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentSurvivalGroup)
        val b = (b as AgentSurvivalGroup)
        return compareValues(
            b.lines,
            a.lines,
        )
    }
}
