/*
 * Orders AgentPackage values by calls, highest first, because b's value is compared against a's;
 * arguments of any other type fail the cast.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentPackage

class AgentCallsComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentPackage)
        val b = (b as AgentPackage)
        return compareValues(
            b.calls,
            a.calls,
        )
    }
}
