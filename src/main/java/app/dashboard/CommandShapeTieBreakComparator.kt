/*
 * Delegates to the base comparator and breaks its ties by shape in ascending natural order, giving
 * commands that rank equally a deterministic sequence.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentCommand

@Suppress("UNCHECKED_CAST")
class CommandShapeTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentCommand)
        val b = (b as AgentCommand)
        val d = base.compare(
            a as T
            ,
            b as T
            ,
        )
        return if (d != 0) d else compareValues(a.shape, b.shape)
    }
}
