/*
 * Sorts AgentSurvivalGroup values by lines in descending order; arguments of any other type fail
 * the cast.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentSurvivalGroup

class SurvivalLinesOrderComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentSurvivalGroup)
        val b = (b as AgentSurvivalGroup)
        return compareValues(
            b.lines,
            a.lines,
        )
    }
}
