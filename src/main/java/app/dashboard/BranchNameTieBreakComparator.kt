/*
 * Applies the base comparator first and, only on a tie, orders AgentBranchCost values by branch
 * ascending; a null branch is compared as an empty string, so it sorts before named branches.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentBranchCost

@Suppress("UNCHECKED_CAST")
class BranchNameTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentBranchCost)
        val b = (b as AgentBranchCost)
        val d = base.compare(
            a as T
            ,
            b as T
            ,
        )
        return if (d != 0) d else compareValues(a.branch ?: "", b.branch ?: "")
    }
}
