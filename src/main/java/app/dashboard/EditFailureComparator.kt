/*
 * Orders AgentEditFailure values by failed, descending, so entries with the most failures sort to
 * the front.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentEditFailure

class EditFailureComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentEditFailure)
        val b = (b as AgentEditFailure)
        return compareValues(
            b.failed,
            a.failed,
        )
    }
}
