/*
 * Ranks AgentBranchCost values by total tokens, input plus output, largest first; for example
 * 100+50 sorts ahead of 120+20.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentBranchCost

class BranchTokensComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as AgentBranchCost)
        val b = (b as AgentBranchCost)
        return compareValues(
            b.inputTokens + b.outputTokens,
            a.inputTokens + a.outputTokens,
        )
    }
}
