package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentBranchCost
import com.altatix.client.response.dashboard.AgentCostResponse
import com.altatix.dashboard.DashboardRange
import java.time.ZoneId

class AgentLogStore(
  private val zone: ZoneId,
  // Optional: used by `agentCost` to find models that have no price.
  private val cache: PromptCache?,
  private val logStore: CorrectionStore,
) : AutoCloseable {

  /**
   * Per-branch token usage and estimated cost for the sessions that have prompts in the range,
   * and which models in the results have no price.
   */
  suspend fun agentCost(
    selection: DashboardRange,
    agentId: String? = null,
    limit: Int = 15,
    sessionId: String? = null,
  ): AgentCostResponse {
    val (sessions, _, cutoff) = loadFilteredSessions(selection, agentId, sessionId)
    // Sessions with no plain prompts since the cutoff are dropped here, so they count in neither
    // the totals nor any branch.
    val mine = sessions.filter { it.plainPromptsSince(cutoff).isNotEmpty() }
    val facts = mine.map { it.facts() }
    // With no cache every model is reported as unpriced; the list is de-duplicated and sorted.
    val unpricedModels = facts.mapNotNull { it.model }.distinct()
      .filter { cache?.priceFor(it) == null }.sorted()

    // Branches sort by cost descending, then by name, so the cut at `limit` keeps the costliest
    // ones.
    val byBranch = mine.groupBy { it.facts().branch }.map { (branch, group) ->
      val sf = group.map { it.facts() }
      val prompts = group.flatMap { it.plainPromptsSince(cutoff) }
      AgentBranchCost(
        branch = branch,
        sessions = sf.size,
        prompts = prompts.size,
        inputTokens = sf.sumOf { it.inputTokens },
        cacheReadTokens = sf.sumOf { it.cacheReadTokens },
        cacheWriteTokens = sf.sumOf { it.cacheWriteTokens },
        outputTokens = sf.sumOf { it.outputTokens },
        estimatedCostUsd = estimateCost(sf),
        models = sf.mapNotNull { it.model }.distinct().sorted(),
        firstAt = prompts.minOfOrNull { it.at },
        lastAt = prompts.maxOfOrNull { it.at },
      )
    }.sortedWith(
      compareByDescending<AgentBranchCost> { it.estimatedCostUsd }.thenBy { it.branch }
    )
    // Totals below cover every branch, not only the first `limit`; hiddenBranchCount counts the
    // rest, e.g. 20 branches with limit 15 gives 5, and fewer than 15 gives 0.
    val top = byBranch.take(limit)
    return AgentCostResponse(
      branches = top,
      inputTokens = facts.sumOf { it.inputTokens },
      cacheReadTokens = facts.sumOf { it.cacheReadTokens },
      cacheWriteTokens = facts.sumOf { it.cacheWriteTokens },
      outputTokens = facts.sumOf { it.outputTokens },
      estimatedCostUsd = estimateCost(facts),
      unpricedModels = unpricedModels,
      hiddenBranchCount = (byBranch.size - limit).coerceAtLeast(0),
    )
  }

  companion object {
    fun createCache(builder: CacheBuilder): LocalCache {
      return builder.create(
        "Agent logs · session facts", 8,
        DiskPolicy(ttl = getCacheTtl()),
      )
    }

    fun createStore(builder: CacheBuilder): LocalCache {
      return CorrectionStore.createCache(builder)
    }
  }
}
