package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentErrorsResponse
import com.altatix.client.response.dashboard.AgentQuestionAnswer
import com.altatix.client.response.dashboard.AgentQuestionCluster
import com.altatix.client.response.dashboard.AgentQuestionsResponse
import com.altatix.client.response.dashboard.AgentRhythmResponse
import com.altatix.client.response.dashboard.AgentToolsResponse
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.agents.Asked
import java.time.ZoneId

/*
 * This file is one excerpt of the class AgentLogStore. The excerpt holds the
 * builders for the question, tool, error and rhythm reports, which read
 * filtered sessions and tool uses and turn them into response objects.
 *
 * Members of the class used here but declared in other parts:
 *   private suspend fun loadFilteredSessions(range: DashboardRange, agentId: String?, sessionId: String?): Triple<List<SessionView>, PathLabeler, Long>
 *   private suspend fun collectToolUses(range: DashboardRange, agentId: String?, sessionId: String?): Pair<List<Pair<String, ToolUse>>, Path>
 *   fun getCacheTtl(): Duration
 */
class AgentLogStore(
  private val zone: ZoneId,
  private val cache: SessionCache,
  private val logStore: CorrectionStore,
) : AutoCloseable {

  suspend fun questions(
    range: DashboardRange,
    agentId: String?,
    limit: Int,
    sessionId: String?,
  ): AgentQuestionsResponse {
    val (sessions, _, since) = loadFilteredSessions(range, agentId, sessionId)

    // Gather every in-range question with its answer text, then group
    // near-duplicates. Answers are the distinct replies given across a
    // cluster.
    val all = sessions.flatMap { session ->
      val kept = session.turns
      // A null `turns` keeps every turn. Otherwise only questions in kept turns count, and only
      // those at or after `since`.
      val qs = session.facts.questions.filter { it.at >= since && (kept == null || it.turn in kept) }
      qs.map { asked ->
        // The picked option's text; else the typed reply that followed,
        // unless that prompt was an interrupt.
        val text = if (asked.options.isNotEmpty()) asked.answer
          else session.facts.prompts.getOrNull(asked.turn + 1)?.takeIf { !it.interrupt }?.text
        // The session id serves as the item's path, so `sessions` counts the distinct sessions
        // within a cluster.
        AskedWithText(asked, text) to session.facts.sessionId
      }
    }

    // The rank is each question's index in `all`, so a group's members map straight back to their
    // answer text through `all[it.rank]`.
    val items = all.mapIndexed { rank, (q, path) ->
      DuplicateGrouper.Item(path, q.asked.at, q.asked.question, rank)
    }
    // Groups of one are dropped, so `totalAsked` counts every in-range question, clustered or not.
    val clusters = DuplicateGrouper.groupNearDuplicates(items)
      .filter { it.size >= 2 }
      .map { group ->
        val qs = group.map { all[it.rank].first }
        // The first member of a group supplies the cluster's question, options and time. Variants
        // are the other wordings, minus the lead's, capped at three.
        val lead = qs.first().asked
        AgentQuestionCluster(
          question = lead.question,
          count = group.size,
          sessions = group.map { it.path }.distinct().size,
          lastAt = lead.at,
          variants = group.drop(1).map { it.text }.distinct().filter { it != lead.question }.take(3),
          options = lead.options,
          // Distinct answers across the cluster: texts dedup
          // case-insensitively with whitespace collapsed, original casing
          // kept per group.
          answers = qs.mapNotNull { it.text?.trim()?.takeIf { s -> s.isNotEmpty() } }
            .groupBy { t -> t.lowercase().replace(WHITESPACE, " ") }
            .values.map { g -> AgentQuestionAnswer(text = g.first(), count = g.size) }
            .sortedWith(
              compareByDescending<AgentQuestionAnswer> { it.count }
                .thenBy { it.text.lowercase() },
            ),
        )
      }

    // `more` is the number of clusters cut off by `limit`. For example, 12 clusters with limit 10
    // gives 2, and limit 20 gives 0.
    return AgentQuestionsResponse(
      questions = clusters.take(limit),
      totalAsked = all.size,
      more = (clusters.size - limit).coerceAtLeast(0),
    )
  }

  /** Tool usage for the range, optionally narrowed to one agent. */
  suspend fun tools(range: DashboardRange, agentId: String? = null, limit: Int = 15, sessionId: String? = null): AgentToolsResponse {
    val (uses, _) = collectToolUses(range, agentId, sessionId)
    // Only the tool use is summarized. The first element of each pair is not passed on.
    return ToolUsageSummarizer.summarizeTools(uses.map { it.second }, limit = limit)
  }

  /** Failed tool calls for the range, optionally narrowed to one agent. */
  suspend fun errors(range: DashboardRange, agentId: String?, sessionId: String?): AgentErrorsResponse {
    val (uses, _) = collectToolUses(range, agentId, sessionId)
    return ErrorSummarizer.summarize(uses.map { it.second })
  }

  /** Activity rhythm for the range, computed in the store's zone, optionally
   * narrowed to one agent. */
  suspend fun rhythm(range: DashboardRange, agentId: String?, sessionId: String?): AgentRhythmResponse {
    val (sessions, _, since) = loadFilteredSessions(range, agentId, sessionId)
    // Rhythm buckets are computed in `zone`, so the same events can fall into different hours or
    // days in another zone.
    return RhythmStats.rhythm(sessions, since, zone)
  }

  private data class AskedWithText(val asked: Asked, val text: String?)

  companion object {
    // Collapses runs of whitespace for answer dedup.
    private val WHITESPACE = Regex("\\s+")

    fun createCache(builder: CacheBuilder): Cache =
      builder.build(
        appName = "Agent logs \u00b7 session facts",
        version = 8,
        diskPolicy = DiskPolicy(ttl = AgentLogStore.getCacheTtl()),
      )

    fun createStore(builder: CacheBuilder): Cache =
      CorrectionStore.create(builder)
  }
}
