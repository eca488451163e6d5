/*
 * Wraps a survival fetch as a suspending function of a CoroutineScope, capturing the store, range,
 * project and optional agent so the call can be run later by whoever holds the function.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentSurvivalResponse
import com.altatix.dashboard.DashboardRange
import kotlinx.coroutines.CoroutineScope

// Fetches the survival data, leaving the third argument at its default.
internal class SurvivalFetchLambda(
    private val store: AgentLogStore,
    private val range: DashboardRange,
    private val project: String,
    private val agent: String?,
) : suspend (CoroutineScope) -> AgentSurvivalResponse {
    /**
     * The project is passed as the area argument.
     */
    override suspend fun invoke(scope: CoroutineScope): AgentSurvivalResponse =
        store.fetchSurvival(range, agent = agent, area = project)
}
