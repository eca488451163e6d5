/*
 * Sorts AgentCorrectionArea values by corrected, highest first, since the second argument's value
 * is compared against the first's.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentCorrectionArea

class CorrectionCorrectedComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentCorrectionArea)
        val b = (b as AgentCorrectionArea)
        return compareValues(
            b.corrected,
            a.corrected,
        )
    }
}
