/*
 * Sorts AgentQuestionAnswer values by count in descending order; arguments that are not
 * AgentQuestionAnswer throw ClassCastException.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentQuestionAnswer

class AnswerCountComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentQuestionAnswer)
        val b = (b as AgentQuestionAnswer)
        return compareValues(
            b.count,
            a.count,
        )
    }
}
