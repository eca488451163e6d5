/*
 * Tallies each session's read and edit tool calls made at or after since into per-layer and
 * per-module counters, then counts the prompt turns touching each layer and how many of them carry
 * a turn label. The counters become AgentLayer rows, CodeMap layers first and then layers seen
 * only in tool calls.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AgentLayer
import com.altatix.client.response.dashboard.AgentLayerModule
import com.altatix.client.response.dashboard.AgentLayersResponse
import com.altatix.codemap.CodeMap

/**
 * Builds the Agent Layers response: the sessions' read/edit tool calls
 * (scoped to `since`) grouped by the `CodeMap` layers via a [CodeMapLookup].
 */
internal object AgentLayersBuilder {

  private val categories = setOf("read", "edit")

  private class LayerStats {
    var reads = 0; var edits = 0; var failed = 0; var failedEdits = 0
    var turns = 0; var corrected = 0
    val moduleCounts = HashMap<String, IntArray>()   // [reads, edits, failed]
  }

  fun build(
    sessions: List<SessionView>,
    since: Long,
    codeMap: CodeMap,
    lookup: CodeMapLookup,
  ): AgentLayersResponse {
    // LinkedHashMap keeps first-seen order, which sets the order of layers absent from the
    // CodeMap.
    val stats = LinkedHashMap<String, LayerStats>()
    var unmapped = 0

    for (session in sessions) {
      val prompts = session.facts.prompts
      // turn -> set of layers touched in that turn (for turn distribution)
      val turnsTouched = HashMap<Int, HashSet<String>>()

      for (tool in session.tools) {
        if (tool.at < since || tool.category !in categories) continue
        // A path failing this check adds only to the unmapped count.
        if (!PathLabeler.isRelativePath(tool.path)) { unmapped++; continue }
        val path = tool.path ?: ""
        val layerId = lookup.pathOf(path)
        val s = stats.getOrPut(layerId) { LayerStats() }
        val pc = s.moduleCounts.getOrPut(lookup.moduleOf(path)) { IntArray(3) }
        // A failed edit, for example, adds one to edits, failed and failedEdits and to module
        // slots 1 and 2.
        if (tool.category == "edit") { s.edits++; pc[1]++ } else { s.reads++; pc[0]++ }
        if (tool.failed) { s.failed++; if (tool.category == "edit") s.failedEdits++; pc[2]++ }
        // The set makes a layer touched several times in one turn count once.
        if (tool.turn >= 0) turnsTouched.getOrPut(tool.turn) { HashSet() }.add(layerId)
      }

      for ((turn, layerIds) in turnsTouched) {
        // Turns with no matching prompt, or whose prompt predates since, are not counted.
        val ts = prompts.getOrNull(turn)?.at ?: continue
        if (ts < since) continue
        val isCorrection = session.turnLabels.containsKey(turn)
        for (layerId in layerIds) {
          // Cannot miss, since every layer id here was put into stats above.
          val s = stats.getValue(layerId)
          s.turns++
          if (isCorrection) s.corrected++
        }
      }
    }

    val catalog = codeMap.layers()
    val catalogIds = catalog.map { it.id }
    // Include agent-only layers that aren't in the CodeMap.
    val order = catalogIds + stats.keys.filter { k -> catalog.none { it.id == k } }

    val byActivity = compareByDescending<AgentLayerModule> { it.reads + it.edits }
    // CodeMap layers with no tool calls are dropped; modules sort by reads plus edits descending,
    // then id.
    val layers = order.mapNotNull { layerId ->
      val s = stats[layerId] ?: return@mapNotNull null
      val modules = s.moduleCounts.map { (mod, c) ->
        AgentLayerModule(mod, lookup.titleOf(mod).ifEmpty { "(root)" }, c[0], c[1], c[2])
      }.sortedWith(byActivity.thenBy { it.id })
      AgentLayer(
        id = layerId,
        title = lookup.layerNameOf(layerId),
        files = catalog.firstOrNull { it.id == layerId }?.files ?: 0,
        reads = s.reads, edits = s.edits,
        failed = s.failed, failedEdits = s.failedEdits,
        turns = s.turns, corrected = s.corrected,
        modules = modules,
      )
    }

    return AgentLayersResponse(true, layers, unmapped)
  }
}
