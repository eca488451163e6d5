/*
 * Runs the base comparator and, when it reports a tie, orders AgentCorrectionArea values by share
 * descending, so among equal ranks the larger share comes first.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentCorrectionArea

@Suppress("UNCHECKED_CAST")
class CorrectionShareTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentCorrectionArea)
        val b = (b as AgentCorrectionArea)
        val d = base.compare(
            a as T
            ,
            b as T
            ,
        )
        return if (d != 0) d else compareValues(b.share, a.share)
    }
}
