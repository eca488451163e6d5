package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.dashboard.agents.ToolUse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class AgentLogStore internal constructor(
  private val logStore: CorrectionStore,
) : AutoCloseable {
  private suspend fun collectLines(sessions: List<SessionView>, since: Long): List<CommitRecord> {
    val stored = runInterruptible(Dispatchers.IO) { loadStoredSummary() }
    val commits = mutableListOf<CommitRecord>()
    for (session in sessions) {
      for (turn in session.groupToolsByTurn().keys) {
        val turnKey = TurnStatuses.readKey(session.facts.sessionId, turn)
        val nextPrompt = session.facts.prompts.getOrNull(turn + 1)
        // Interrupted follow-ups and slash commands do not count as a reply to the turn.
        val followUp = nextPrompt?.text?.takeIf { !nextPrompt.interrupt && !it.startsWith("/") }
        if (session.facts.prompts[turn].at < since) continue
        // Labelled or already stored turns are skipped, so each turn is committed at most once.
        if (turn in session.turnLabels() || turnKey in stored) continue
        if (followUp == null) continue
        // followUp is non-null only when nextPrompt is, so this cannot throw.
        val timestamp = nextPrompt!!.at
        commits += CommitRecord(
          key = turnKey,
          timestamp = timestamp,
          changes = session.facts.tools.filter { it.turn == turn }.summarizeTools(),
          followUp = followUp,
        )
      }
    }
    // Ordered by the follow-up prompt's time, not the turn's own start.
    return commits.sortedBy { it.timestamp }
  }

  // Tools of tracked categories on tracked paths, keyed by the turn they ran in.
  private fun SessionView.groupToolsByTurn(): Map<Int, List<ToolUse>> =
    toolUses()
      .filter { it.turn >= 0 && it.category in fileToolCategories && TrackedPaths.accepts(it.path) }
      .groupBy { it.turn }

  suspend fun saveSessionFlags(flags: Map<String, Boolean>) {
    val path = requireFolder().toString()
    runInterruptible(Dispatchers.IO) { storeSummary(path, flags) }
  }

  /**
   * Empty groups are dropped; e.g. two edits of a.kt and one failed call give "edited a.kt; 1 of
   * its calls failed". No tools give "".
   */
  private fun List<ToolUse>.summarizeTools(): String = listOfNotNull(
    filter { it.category == "edit" }.mapNotNull { it.path }.distinct()
      .takeIf { it.isNotEmpty() }?.let { "edited " + it.joinToString(", ") },
    filter { it.category == "read" }.mapNotNull { it.path }.distinct()
      .takeIf { it.isNotEmpty() }?.let { "read " + it.joinToString(", ") },
    mapNotNull { it.command }.distinct()
      .takeIf { it.isNotEmpty() }?.let { "ran " + it.joinToString(", ") { cmd -> quoteIdentifier(cmd) } },
    filter { it.status == "failed" }.size
      .takeIf { it > 0 }?.let { "$it of its calls failed" },
  ).joinToString("; ")

  companion object {
    fun sessionFactsCache(provider: CacheProvider): CacheHandle =
      provider.open("Agent logs · session facts", 8, DiskPolicy(ttl = getCacheTtl()))

    fun correctionsCache(provider: CacheProvider): CacheHandle = CorrectionStore.cache(provider)
  }
}
