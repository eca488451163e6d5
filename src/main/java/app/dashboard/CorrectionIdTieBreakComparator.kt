/*
 * Runs the base comparator on two AgentCorrectionArea values and, only if it reports them equal,
 * orders them by id ascending to keep tied entries in a fixed order.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentCorrectionArea

@Suppress("UNCHECKED_CAST")
class CorrectionIdTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentCorrectionArea)
        val b = (b as AgentCorrectionArea)
        val d = base.compare(
            a as T
            ,
            b as T
            ,
        )
        return if (d != 0) d else compareValues(a.id, b.id)
    }
}
