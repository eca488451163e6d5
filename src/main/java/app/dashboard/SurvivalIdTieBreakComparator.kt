/*
 * Runs the base comparator first and, only when it reports a tie, orders AgentSurvivalGroup values
 * by id ascending so tied groups keep a fixed order.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentSurvivalGroup

@Suppress("UNCHECKED_CAST")
class SurvivalIdTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentSurvivalGroup)
        val b = (b as AgentSurvivalGroup)
        val d = base.compare(
            a as T
            ,
            b as T
            ,
        )
        return if (d != 0) d else compareValues(a.id, b.id)
    }
}
