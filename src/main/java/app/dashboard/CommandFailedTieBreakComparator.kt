/*
 * Uses the base comparator and, when it returns zero, falls back to failed in descending order, so
 * among tied commands the one with more failures leads.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentCommand

@Suppress("UNCHECKED_CAST")
class CommandFailedTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentCommand)
        val b = (b as AgentCommand)
        val d = base.compare(
            a as T
            ,
            b as T
            ,
        )
        return if (d != 0) d else compareValues(b.failed, a.failed)
    }
}
