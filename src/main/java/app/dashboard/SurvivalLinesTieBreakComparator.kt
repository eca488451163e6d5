/*
 * Uses the base comparator and, when it reports a tie, orders AgentSurvivalGroup values by lines
 * descending, so among equal ranks the group with more lines comes first.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentSurvivalGroup

@Suppress("UNCHECKED_CAST")
class SurvivalLinesTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentSurvivalGroup)
        val b = (b as AgentSurvivalGroup)
        val d = base.compare(
            a as T
            ,
            b as T
            ,
        )
        return if (d != 0) d else compareValues(b.lines, a.lines)
    }
}
