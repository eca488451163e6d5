/*
 * Orders AgentSurvivalGroup values by lines, largest first, because b's count is compared against
 * a's.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentSurvivalGroup

class SurvivalLinesComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentSurvivalGroup)
        val b = (b as AgentSurvivalGroup)
        return compareValues(
            b.lines,
            a.lines,
        )
    }
}
