/*
 * Runs the base comparator first and, only when it reports a tie, orders AgentPackage values by id
 * ascending, so equally ranked entries get a stable order.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentPackage

@Suppress("UNCHECKED_CAST")
class AgentIdTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentPackage)
        val b = (b as AgentPackage)
        val d = base.compare(
            a as T
            ,
            b as T
            ,
        )
        return if (d != 0) d else compareValues(a.id, b.id)
    }
}
