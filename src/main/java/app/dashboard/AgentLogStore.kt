package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.client.response.dashboard.AgentActivityResponse
import com.altatix.client.response.dashboard.AgentBranchCost
import com.altatix.client.response.dashboard.AgentCommand
import com.altatix.client.response.dashboard.AgentCommandsResponse
import com.altatix.client.response.dashboard.AgentCorrectionArea
import com.altatix.client.response.dashboard.AgentCorrectionsResponse
import com.altatix.client.response.dashboard.AgentCostResponse
import com.altatix.client.response.dashboard.AgentEditFailure
import com.altatix.client.response.dashboard.AgentEditFailuresResponse
import com.altatix.client.response.dashboard.AgentErrorsResponse
import com.altatix.client.response.dashboard.AgentFile
import com.altatix.client.response.dashboard.AgentFilesResponse
import com.altatix.client.response.dashboard.AgentLayersResponse
import com.altatix.client.response.dashboard.AgentOverviewResponse
import com.altatix.client.response.dashboard.AgentPackage
import com.altatix.client.response.dashboard.AgentPackagesResponse
import com.altatix.client.response.dashboard.AgentPromptCluster
import com.altatix.client.response.dashboard.AgentPromptsResponse
import com.altatix.client.response.dashboard.AgentQuestionAnswer
import com.altatix.client.response.dashboard.AgentQuestionCluster
import com.altatix.client.response.dashboard.AgentQuestionsResponse
import com.altatix.client.response.dashboard.AgentRangeFile
import com.altatix.client.response.dashboard.AgentRangeResponse
import com.altatix.client.response.dashboard.AgentRhythmResponse
import com.altatix.client.response.dashboard.AgentSurvivalGroup
import com.altatix.client.response.dashboard.AgentSurvivalResponse
import com.altatix.client.response.dashboard.AgentToolsResponse
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.agents.AgentCards
import com.altatix.dashboard.agents.AgentLine
import com.altatix.dashboard.agents.EditFailureKind
import com.altatix.dashboard.agents.LineOutcome
import com.altatix.dashboard.agents.SessionFacts
import com.altatix.dashboard.agents.ToolUse
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Builds the agent-log dashboard responses from the workspace's agent session records.
 */
class AgentLogStore(
    private val folderProvider: () -> Path?,
    private val client: DataSource,
    private val tracker: TaskTracker = TaskTracker.defaultTracker(),
    factsCache: Cache? = null,
    agents: List<Agent> = DataSources.agents(client),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val codeMapLoader: suspend () -> CodeMap? = { null },
    private val metrics: MetricSink? = null,
    logCache: Cache? = null,
    // Used by `agentCost` to price tokens and to find models that have no price.
    private val prices: PriceCatalog? = PriceCatalog.load(),
) : AutoCloseable {
    private val correctionStore = CorrectionStore(logCache)

    // SupervisorJob keeps one failed child from cancelling the scope and its siblings. The scope
    // lives until close() cancels it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Session insights and line history share this scope, so close() also stops their background
    // work.
    private val sessionFacts = SessionInsights(agents, factsCache, scope)
    private val fileLines = LineHistoryResolver(client, scope)
    private val mutex = Mutex()

    init {
        metrics?.let(::exportMetrics)
    }

    /** Reports the session-facts and line-history caches to [sink]. */
    fun exportMetrics(sink: MetricSink) {
        sink.register("Agent logs · session facts in memory", sessionFacts.cache)
        sink.register("Agent lines · file lines by commit", fileLines.cache)
    }

    /** Cancels the store's background scope. */
    override fun close() {
        scope.cancel()
    }

    /**
     * The dashboard KPIs for one period, agent, and area. Days are counted in [zone].
     */
    suspend fun overview(
        range: DashboardRange,
        agent: String?,
        area: String?,
    ): AgentOverviewResponse {
        // The facts are left unfiltered here because the agent list below must include every agent
        // in the period, not only the selected one.
        val (facts, since) = loadSessions(range)
        // A null agent keeps sessions from all agents.
        val sessions = facts.filter { agent == null || it.agent == agent }
        val built = buildSessionRecords(sessions, area)
        // Only sessions with activity at or after since are counted as in view. The sessions total
        // still counts every session that matches the agent.
        val shown = built.first.filter { it.hasActivitySince(since) }
        val prompts = shown.flatMap { it.plainPromptsSince(since) }
        val actions = shown.flatMap { it.tools.filter { a -> a.at >= since } }
        val agents = facts.map { it.agent }.distinct().sorted()
        // Prompts are grouped by local date in the zone. For example, prompts at 23:30 and 00:30
        // count as two days.
        val days = prompts.map { Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate() }.distinct().size
        return AgentOverviewResponse(
            agents = agents,
            sessions = sessions.size,
            sessionsInView = shown.size,
            prompts = prompts.size,
            days = days,
            inputTokens = shown.sumOf { it.facts.inputTokens },
            outputTokens = shown.sumOf { it.facts.outputTokens },
            calls = actions.size,
            failed = actions.count { it.failed },
            denied = actions.count { it.status == "denied" },
            interrupted = shown.sumOf { it.interruptedPromptsSince(since).size },
            firstAt = prompts.minOfOrNull { it.at },
            lastAt = prompts.maxOfOrNull { it.at },
        )
    }

    /**
     * The activity view for one period, agent, and area.
     */
    suspend fun activity(
        range: DashboardRange,
        agent: String?,
        area: String?,
    ): AgentActivityResponse {
        val (sessions, _, since) = loadFilteredSessions(range, agent, area)
        return AgentActivityMapper.build(sessions, since, clock(), zone)
    }

    /**
     * The layer breakdown for one period, agent, and area, rolled up onto the code map.
     * Reports not coverable when no code map is available.
     */
    suspend fun layers(
        range: DashboardRange,
        agent: String?,
        area: String?,
    ): AgentLayersResponse {
        requireFolder()
        // Without a code map, the response reports not coverable and sessions are never loaded.
        val codeMap = loadCodeMap() ?: return AgentLayersResponse(coverable = false, layers = emptyList(), unmapped = 0)
        val (sessions, _, since) = loadFilteredSessions(range, agent, area)
        return AgentLayersBuilder.build(sessions, since, codeMap, CodeMapLookup.obtain(codeMap))
    }

    // Reads the session facts under the lock. A read of 20 or more sessions is
    // reported as a work item that is completed, cancelled or failed with the read.
    private suspend fun loadSessions(range: DashboardRange): Pair<List<SessionFacts>, Long> {
        val path = requireFolder()
        // With no start for the range, since is 0, so later `at >= since` checks keep every tool
        // use.
        val since = range.since(clock(), zone) ?: 0L
        // Summarizing and loading run under one lock, so two dashboard loads never read the folder
        // at once.
        mutex.withLock {
            val (fresh, count) = runInterruptible(Dispatchers.IO) { countLogs(path) }
            // Fewer than 20 sessions are read without starting a work item; 20 or more start one.
            val sessions = if (count < 20) sessionFacts.load(path, fresh)
            else {
                val task = tracker.begin(Work("agent-logs", "Agent logs", path.toString(), Link.agentLogs()))
                try {
                    // The item is completed only after load returns.
                    sessionFacts.load(path, fresh).also { task.complete("$count sessions read.") }
                } catch (e: CancellationException) {
                    task.cancel()
                    throw e
                } catch (e: InterruptedException) {
                    task.cancel()
                    throw e
                } catch (e: Throwable) {
                    task.fail(ErrorClassifier.classify(e))
                    throw e
                }
            }
            return sessions to since
        }
    }

    // Keeps the sessions of the given agent, or all of them when no agent is given.
    private suspend fun loadFilteredSessions(
        range: DashboardRange,
        agent: String?,
        area: String?,
    ): Triple<List<SessionView>, PathLabeler, Long> {
        val (sessions, since) = loadSessions(range)
        // A null agent keeps every session.
        val filtered = sessions.filter { agent == null || it.agent == agent }
        val (built, labeler) = buildSessionRecords(filtered, area)
        return Triple(built, labeler, since)
    }

    private suspend fun buildSessionRecords(
        sessions: List<SessionFacts>,
        area: String?,
    ): Pair<List<SessionView>, PathLabeler> {
        // With no code map, the labeler gets a null root.
        val root = loadCodeMap()?.let { CodeMapLookup.obtain(it) }
        val labeler = PathLabeler(root)
        val folder = requireFolder().toString()
        // Stored flags are keyed by the folder's path string.
        val stored = runInterruptible(Dispatchers.IO) { loadVerdicts(folder) }
        return SessionView.build(sessions, area, labeler, stored) to labeler
    }

    private suspend fun collectToolUses(
        range: DashboardRange,
        agent: String?,
        area: String?,
    ): Pair<List<Pair<String, ToolUse>>, Path> {
        val (sessions, _, since) = loadFilteredSessions(range, agent, area)
        val collected = ArrayList<Pair<String, ToolUse>>()
        for (session in sessions) {
            // Filtering is per tool use, not per session; a use at exactly since is kept.
            val inRange = session.tools.filter { it.at >= since }
            collected += inRange.map { session.facts.sessionId to it }
        }
        return collected to requireFolder()
    }

    fun requireFolder(): Path {
        val path = folderProvider()
        // With no open folder, every load fails with HTTP 404.
        if (path == null) throw HttpStatusException(404, "No folder open")
        return path
    }

    /**
     * Count the lines in a file, or `null` if it can't be read as text, so a read
     * error is just no count.
     */
    private fun countLines(path: Path): Int? =
        runCatching { Files.newBufferedReader(path).use { r -> r.lineSequence().count() } }.getOrNull()

    /**
     * Shape the per-file tally into the wire list.
     */
    private fun buildAgentFiles(byPath: Map<String, List<Pair<String, ToolUse>>>, folder: Path, map: CodeMap?): List<AgentFile> =
        byPath.map { (path, hits) ->
            val uses = hits.map { it.second }
            // Write is counted apart from the other edits.
            val edits = uses.filter { it.category == "edit" && it.tool != "Write" }
            // editsFailed counts failed uses of every edit-category tool, Write included, while
            // edits leaves Write out.
            AgentFile(
                path = path,
                reads = uses.count { it.category == "read" },
                edits = edits.size,
                writes = uses.count { it.tool == "Write" },
                editsFailed = uses.count { it.category == "edit" && it.failed },
                sessions = hits.map { it.first }.distinct().size,
                exists = Files.exists(folder.resolve(path)),
                fanIn = map?.files?.get(path)?.fanIn,
            )
        }

    /**
     * Build the stalled-file breakdown: only the files that had at least one failed
     * tool use, with each file's failure kinds counted, its line count and its
     * latest failure reason.
     */
    private fun buildEditFailures(uses: List<ToolUse>, folder: Path): List<AgentEditFailure> =
        uses.groupBy { it.path.orEmpty() }.mapNotNull { (path, fileUses) ->
            if (fileUses.none { it.failed }) return@mapNotNull null
            // Never empty here, since files with no failure were dropped above.
            val failed = fileUses.filter { it.failed }
            AgentEditFailure(
                path = path,
                edits = fileUses.size,
                failed = failed.size,
                // Count the failures per kind.
                kinds = failed.groupingBy { EditFailureKind.classifyEditFailure(it.error).id }
                    .eachCount(),
                lines = countLines(folder.resolve(path)),
                // Scrub the latest failure reason of anything that looks like a secret.
                lastError = failed.maxByOrNull { it.at }?.error?.let(SecretMasker::mask),
            )
        }

    /**
     * Verdicts for the current folder are keyed by its path string.
     */
    private fun loadFolderVerdicts(): Map<String, Boolean> = correctionStore.loadVerdicts(requireFolder().toString())

    private fun loadVerdicts(key: String): Map<String, Boolean> = correctionStore.loadVerdicts(key)

    private fun saveVerdicts(key: String, verdicts: Map<String, Boolean>) {
        correctionStore.saveVerdicts(key, verdicts)
    }

    private fun quoted(name: String): CharSequence = "`$name`"

    /**
     * The log files in `folder`, with how many of them the session facts still have to read.
     */
    private fun countLogs(folder: Path): Pair<List<SessionInsights.LogEntry>, Int> {
        val files = sessionFacts.listLogs(folder)
        // All log files are returned, including those already cached; the count covers only the
        // ones still to be read.
        return files to files.count { sessionFacts.isUncached(it) }
    }

    /**
     * Resolves the files changed between two commits and, for each file that still
     * exists, counts its added lines and how many of them are in `touched`, and
     * collects what those lines map to. Blocking Git I/O. Throws [ApiException] when
     * the folder is not a repository or a commit does not resolve.
     */
    private fun rangeFiles(folder: Path, base: String, head: String, touched: Map<String, Map<Int, Set<String>>>): List<Triple<AgentRangeFile, Set<String>, String>> {
        val repo = client.open(folder)
            ?: throw ApiException("DASHBOARD_NOT_A_REPOSITORY", "This folder is not in a Git repository.", 404)
        // `use` closes the repository even when resolving a commit throws.
        return repo.use { git ->
            val from = git.revision(base)
                ?: throw ApiException("DASHBOARD_NO_COMMIT", "No commit is called $base.", 404)
            val to = git.revision(head)
                ?: throw ApiException("DASHBOARD_NO_COMMIT", "No commit is called $head.", 404)
            git.changes(from, to)
                .filter { it.status != "deleted" }
                .mapNotNull { change ->
                    val now = git.read(to, change.path)?.let { DiffLineHasher.hashLines(it) } ?: return@mapNotNull null
                    // For a rename, the base side is read at its old path, so lines carried over
                    // by the rename are not counted as added; a file absent at base counts every
                    // line as added.
                    val before = git.read(from, change.oldPath ?: change.path)?.let { DiffLineHasher.hashLines(it) } ?: emptySet()
                    // Set difference of line keys: a key present at both commits is never counted
                    // as added, however often it appears.
                    val added = now - before
                    val lines = touched[change.path] ?: emptyMap()
                    // E.g. added keys {3, 5, 9} with touched entries for 5 and 9 give two of three
                    // added lines touched.
                    val file = AgentRangeFile(change.path, added.size, added.count { lines.containsKey(it) })
                    // The union of what the touched added lines map to; added lines with no
                    // touched entry contribute nothing.
                    Triple(file, added.flatMap { lines[it].orEmpty() }.toSet(), change.path)
                }
        }
    }

    /** Counts file tool uses per area since the range start, with the number of sessions behind them. */
    suspend fun listPackages(range: DashboardRange, agent: String?): AgentPackagesResponse {
        val (sessions, since) = loadSessions(range)
        val labeler = PathLabeler(loadCodeMap()?.let { CodeMapLookup.obtain(it) })
        val selected = sessions.filter { agent == null || it.agent == agent }

        val sessionsByArea = mutableMapOf<String, MutableList<String>>()
        for (session in selected) {
            for (use in session.tools) {
                // Tool uses before since are skipped even inside loaded sessions.
                if (use.at < since || use.category !in fileCategories) continue
                if (!PathLabeler.isRelativePath(use.path)) continue
                // Each tool use adds one session id, so the list size counts calls and its
                // distinct ids count sessions.
                sessionsByArea.getOrPut(labeler.areaOf(use.path.orEmpty())) { mutableListOf() }.add(session.sessionId)
            }
        }

        val packages = sessionsByArea.map { (area, sessionIds) ->
            AgentPackage(area, labeler.labelFor(area), sessionIds.size, sessionIds.distinct().size)
        }

        // Ties on call count are ordered by id, keeping the output order deterministic.
        return AgentPackagesResponse(
            packages.sortedWith(
                compareByDescending<AgentPackage> { it.calls }
                    .thenBy { it.id }
            )
        )
    }

    private fun estimateCost(sessions: List<SessionFacts>): Double? {
        val store = prices ?: return null
        val costs = sessions.mapNotNull { session ->
            val model = session.model ?: return@mapNotNull null
            val price = store.priceOf(model) ?: return@mapNotNull null
            // Cache writes cost 1.25x and cache reads 0.1x the input rate; prices are per million tokens.
            ((session.inputTokens - session.cacheReadTokens - session.cacheWriteTokens
                    + session.cacheWriteTokens * 1.25 + session.cacheReadTokens * 0.1)
                    * price.inputPerMillion + session.outputTokens * price.outputPerMillion) / 1E06
        }
        // Null rather than zero when there is no price catalog or no session has a priced model,
        // so an unpriced set is not reported as costing nothing.
        return costs.takeIf { it.isNotEmpty() }?.sum()
    }

    /**
     * Any loader failure falls back to null, and areas are then labeled without the map.
     */
    private suspend fun loadCodeMap(): CodeMap? = try {
        codeMapLoader()
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation still propagates, since the broad catch below would
        // otherwise swallow it.
        throw exception
    } catch (exception: Exception) {
        System.err.println("Agent insights without the codebase map: ${exception.message}")
        null
    }

    suspend fun listFiles(
        range: DashboardRange,
        agent: String? = null,
        limit: Int = 15,
        area: String? = null,
    ): AgentFilesResponse {
        val (calls, window) = collectToolUses(range, agent, area)
        val codeMap = loadCodeMap()
        val byPath = calls
            .filter { (_, call) -> call.category in fileCategories && PathLabeler.isRelativePath(call.path) }
            .groupBy { (_, call) -> call.path.orEmpty() }
        // Blocking work runs on the IO dispatcher, and cancelling the coroutine interrupts it.
        // Ties in touches and edits fall back to ascending path, so the order is deterministic.
        val ordered = runInterruptible(Dispatchers.IO) {
            buildAgentFiles(byPath, window, codeMap)
        }.sortedWith(compareByDescending<AgentFile> { it.reads + it.edits + it.writes }.thenByDescending { it.edits }.thenBy { it.path })
        // The second value counts files cut off by the limit. For example, 20 files with a limit
        // of 15 gives 5, while 10 files gives 0 rather than a negative count.
        return AgentFilesResponse(ordered.take(limit), (ordered.size - limit).coerceAtLeast(0))
    }

    suspend fun listEditFailures(
        range: DashboardRange,
        agent: String? = null,
        limit: Int = 15,
        area: String? = null,
    ): AgentEditFailuresResponse {
        val (calls, window) = collectToolUses(range, agent, area)
        val edits = calls
            .filter { (_, call) -> call.category == "edit" && PathLabeler.isRelativePath(call.path) }
            .map { (_, call) -> call }
        val failures = runInterruptible(Dispatchers.IO) {
            buildEditFailures(edits, window)
        }.sortedWith(compareByDescending<AgentEditFailure> { it.failed }.thenByDescending { it.edits }.thenBy { it.path })
        // The attempt and failure totals cover every matching edit, not only the returned page.
        return AgentEditFailuresResponse(
            failures.take(limit),
            edits.size,
            edits.count { it.failed },
            (failures.size - limit).coerceAtLeast(0),
        )
    }

  private suspend fun collectUnreadTurns(sessions: List<SessionView>, since: Long): List<CommitRecord> {
    val stored = runInterruptible(Dispatchers.IO) { loadFolderVerdicts() }
    val commits = mutableListOf<CommitRecord>()
    for (session in sessions) {
      for (turn in session.groupToolsByTurn().keys) {
        val turnKey = TurnStatuses.readKey(session.facts.sessionId, turn)
        val nextPrompt = session.facts.prompts.getOrNull(turn + 1)
        // Interrupted follow-ups and slash commands do not count as a reply to the turn.
        val followUp = nextPrompt?.text?.takeIf { !nextPrompt.interrupt && !it.startsWith("/") }
        if (session.facts.prompts[turn].at < since) continue
        // Labelled or already stored turns are skipped, so each turn is committed at most once.
        if (turn in session.turnLabels || turnKey in stored) continue
        if (followUp == null) continue
        // followUp is non-null only when nextPrompt is, so this cannot throw.
        val timestamp = nextPrompt!!.at
        commits += CommitRecord(
          hash = turnKey,
          timestamp = timestamp,
          authorName = session.facts.tools.filter { it.turn == turn }.summarizeTools(),
          message = followUp,
        )
      }
    }
    // Ordered by the follow-up prompt's time, not the turn's own start.
    return commits.sortedBy { it.timestamp }
  }

  // Tools of tracked categories on tracked paths, keyed by the turn they ran in.
  private fun SessionView.groupToolsByTurn(): Map<Int, List<ToolUse>> =
    tools
      .filter { it.turn >= 0 && it.category in fileCategories && PathLabeler.isRelativePath(it.path) }
      .groupBy { it.turn }

  suspend fun saveSessionFlags(flags: Map<String, Boolean>) {
    val path = requireFolder().toString()
    runInterruptible(Dispatchers.IO) { saveVerdicts(path, flags) }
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
      .takeIf { it.isNotEmpty() }?.let { "ran " + it.joinToString(", ") { cmd -> quoted(cmd) } },
    filter { it.status == "failed" }.size
      .takeIf { it > 0 }?.let { "$it of its calls failed" },
  ).joinToString("; ")

  suspend fun questions(
    range: DashboardRange,
    agent: String?,
    limit: Int,
    area: String?,
  ): AgentQuestionsResponse {
    val (sessions, _, since) = loadFilteredSessions(range, agent, area)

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
          example = lead.question,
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
      clusters = clusters.take(limit),
      totalAsked = all.size,
      more = (clusters.size - limit).coerceAtLeast(0),
    )
  }

  /** Tool usage for the range, optionally narrowed to one agent. */
  suspend fun tools(range: DashboardRange, agent: String? = null, limit: Int = 15, area: String? = null): AgentToolsResponse {
    val (uses, _) = collectToolUses(range, agent, area)
    // Only the tool use is summarized. The first element of each pair is not passed on.
    return ToolUsageSummarizer.summarizeTools(uses.map { it.second }, limit = limit)
  }

  /** Failed tool calls for the range, optionally narrowed to one agent. */
  suspend fun errors(range: DashboardRange, agent: String?, area: String?): AgentErrorsResponse {
    val (uses, _) = collectToolUses(range, agent, area)
    return ErrorSummarizer.summarize(uses.map { it.second })
  }

  /** Activity rhythm for the range, computed in the store's zone, optionally
   * narrowed to one agent. */
  suspend fun rhythm(range: DashboardRange, agent: String?, area: String?): AgentRhythmResponse {
    val (sessions, _, since) = loadFilteredSessions(range, agent, area)
    // Rhythm buckets are computed in `zone`, so the same events can fall into different hours or
    // days in another zone.
    return RhythmStats.rhythm(sessions, since, zone)
  }

    /** A range-wide summary: the files agents added lines to between [base] and [head], and how those lines survived per area. */
    suspend fun loadRange(base: String, head: String): AgentRangeResponse {
        val repo = requireFolder()

        // Sessions are always loaded for the full range here, whatever the caller shows.
        val facts = loadSessions(DashboardRange.ALL).first
        val (sessions, labeler) = buildSessionRecords(facts, null)

        // For each path and added line, the agents that wrote it.
        val agentsByLine = HashMap<String, HashMap<Int, HashSet<String>>>()
        for (session in sessions) {
            session.tools
                .filter { it.added.isNotEmpty() && PathLabeler.isRelativePath(it.path) }
                .forEach { tool ->
                    val lines = agentsByLine.getOrPut(tool.path ?: "") { HashMap() }
                    for (line in tool.added) {
                        // A set per line, so an agent that wrote the same line in several sessions
                        // is listed once.
                        lines.getOrPut(line.toInt()) { HashSet() }.add(session.facts.agent)
                    }
                }
        }
        // The scan blocks on disk, so it runs on the IO dispatcher; cancelling the coroutine
        // interrupts it.
        val rangeFiles = runInterruptible(Dispatchers.IO) { rangeFiles(repo, base, head, agentsByLine) }

        // Files with agent-added lines, and the areas they fall in.
        val scoped = rangeFiles.filter { it.first.agent > 0 }
        // Areas come from the path in each scanned file triple, so survival is limited to areas
        // that still hold agent lines.
        val areas = scoped.mapTo(HashSet()) { labeler.areaOf(it.third) }

        // Per-area SURVIVAL over the same areas; outcomes that could not be resolved are left out.
        val survival = if (areas.isEmpty()) {
            // No file has agent-added lines, so outcome resolution is skipped entirely.
            emptyList()
        } else {
            // Passing 0 keeps every tool write, so survival covers the whole loaded range and is
            // not cut by time.
            val lines = collectAgentLines(sessions, 0L)
                .filter { labeler.areaOf(it.path) in areas }
            val outcomes = fileLines.resolveOutcomes(repo, lines)
                .filter { (_, outcome) -> outcome != LineOutcome.UNKNOWN }
            outcomes.entries
                .groupBy({ labeler.areaOf(it.key.path) }, { it.value })
                .map { (area, results) ->
                    buildSurvivalGroup(area, labeler.labelFor(area), results)
                }
                .sortedWith(SurvivalLinesComparator<Any?>())
        }

        // Totals count added lines in every scanned file; agentAdded counts only the agent share.
        return AgentRangeResponse(
            totals = rangeFiles.sumOf { it.first.added },
            agentAdded = rangeFiles.sumOf { it.first.agent },
            agents = scoped.flatMap { it.second }.distinct().sorted(),
            files = scoped.map { it.first }.sortedWith(RangeFileAgentComparator<Any?>()),
            survival = survival,
        )
    }

    /** Every line agents added since [since], keeping the earliest write of each (path, hash). */
    private fun collectAgentLines(sessions: List<SessionView>, since: Long): List<AgentLine> {
        var lines = sessions
            .flatMap { session ->
                session.tools
                    .filter { tool -> tool.at >= since && tool.added.isNotEmpty() && PathLabeler.isRelativePath(tool.path) }
                    .flatMap { tool ->
                        val path = tool.path ?: ""
                        tool.added.map {
                            AgentLine(path, it.toInt(), tool.at, session.facts.sessionId, session.facts.branch)
                        }
                    }
            }
        // The same (path, hash) written more than once counts once, at its earliest write.
        lines = lines.groupBy { it.path to it.hash }.values.map { variants -> variants.minBy { it.at } }
        return lines
    }

    /** Counts each outcome among an area's resolved lines. */
    private fun buildSurvivalGroup(area: String, label: String, results: List<LineOutcome>): AgentSurvivalGroup {
        fun count(o: LineOutcome) = results.count { it == o }
        return AgentSurvivalGroup(
            id = area, label = label, lines = results.size,
            kept = count(LineOutcome.KEPT), uncommitted = count(LineOutcome.UNCOMMITTED),
            rewrittenSoon = count(LineOutcome.REWRITTEN_SOON), rewritten = count(LineOutcome.REWRITTEN),
            dropped = count(LineOutcome.DROPPED),
        )
    }

    suspend fun fetchPrompts(
        range: DashboardRange,
        agent: String? = null,
        limit: Int = 15,
        area: String? = null,
    ): AgentPromptsResponse {
        val (sessions, _, since) = loadFilteredSessions(range, agent, area)
        // Prompts starting with "/" are commands and are not counted.
        val prompts = buildList {
            // The session id goes into the item's `path`, so counting distinct paths counts
            // sessions.
            sessions.forEach { session ->
                session.plainPromptsSince(since).forEach { p ->
                    p.text?.takeIf { !it.startsWith("/") }?.let { add(DuplicateGrouper.Item(session.facts.sessionId, p.at, it)) }
                }
            }
        }
        // Keep only prompts repeated at least three times across at least two sessions.
        val clusters =
            DuplicateGrouper
                .groupNearDuplicates(prompts)
                .filter { group -> group.size >= 3 && group.map { it.path }.distinct().size >= 2 }
                .map { group ->
                    val text = group.first().text
                    // The group's first text represents the cluster. Variants leave out that item
                    // and any copy of its text, and keep at most three distinct ones.
                    AgentPromptCluster(
                        example = text,
                        count = group.size,
                        sessions = group.map { it.path }.distinct().size,
                        firstAt = group.minOf { it.offset },
                        lastAt = group.maxOf { it.offset },
                        variants = group.drop(1).map { it.text }.distinct().filterNot { it == text }.take(3),
                    )
                }
        // Returns at most `limit` clusters, the number of prompts considered, and how many
        // clusters were dropped. For example, 20 clusters with limit 15 gives 5; with fewer than
        // `limit` clusters it gives 0.
        return AgentPromptsResponse(clusters.take(limit), prompts.size, (clusters.size - limit).coerceAtLeast(0))
    }

    suspend fun fetchSurvival(
        range: DashboardRange,
        agent: String?,
        limit: Int = 15,
        area: String?,
    ): AgentSurvivalResponse {
        val (sessions, labeler, since) = loadFilteredSessions(range, agent, area)
        val lines = collectAgentLines(sessions, since)
        val repo = requireFolder()
        val resolved = fileLines.resolveOutcomes(repo, lines)
        // UNKNOWN outcomes are left out of every group, but their count is reported as `unknown`.
        val totals = resolved.filterValues { it != LineOutcome.UNKNOWN }
        val byPath =
            totals.entries.groupBy { it.key.path }
                .map { (path, e) -> buildSurvivalGroup(path, path, e.map { it.value }) }
                .sortedWith(compareByDescending<AgentSurvivalGroup> { it.lines }.thenBy { it.label }.thenBy { it.id })
        val byArea =
            totals.entries.groupBy { labeler.areaOf(it.key.path) }
                .map { (prefix, e) -> buildSurvivalGroup(prefix, labeler.labelFor(prefix), e.map { it.value }) }
                .sortedWith(compareByDescending<AgentSurvivalGroup> { it.lines }.thenBy { it.id })
        val byBranch =
            totals.entries.groupBy { it.key.branch.orEmpty() }
                .map { (branch, e) ->
                    buildSurvivalGroup(branch, branch.ifEmpty { "(no branch)" }, e.map { it.value })
                }
                .sortedWith(compareByDescending<AgentSurvivalGroup> { it.lines }.thenBy { it.id })
        // Overall covers every known line, whatever its path, area or branch.
        val overall = buildSurvivalGroup("", "All", totals.values.toList())
        return AgentSurvivalResponse(
            overall = overall,
            byArea = byArea,
            byBranch = byBranch,
            byPath = byPath.take(limit),
            unknown = resolved.size - totals.size,
            byPathTruncated = (byPath.size - limit).coerceAtLeast(0),
        )
    }

    suspend fun loadCommands(
        range: DashboardRange,
        agent: String? = null,
        limit: Int = 15,
        area: String? = null,
    ): AgentCommandsResponse {
        val (entries, _) = collectToolUses(range, agent, area)
        val commandEntries = entries.filter { (_, use) -> use.category == "command" && !use.command.isNullOrBlank() }

        // Groups by summary, so distinct command lines with one summary share a row; only groups
        // with a failed run survive, ranked by distinct failing sessions, then failed runs, then
        // shape.
        val groups = commandEntries
            .groupBy { CommandSummarizer.summarizeCommand(it.second.command.orEmpty()) }
            .filterKeys { it.isNotEmpty() } // empty summaries are dropped
            .mapNotNull { (summary, rows) ->
                val failed = rows.filter { it.second.failed }
                // groups without any failed run are not reported
                val latest = failed.maxByOrNull { it.second.at }?.second ?: return@mapNotNull null
                // Masking happens after grouping, so grouping uses unmasked summaries; the example
                // and error come from the latest failed run.
                AgentCommand(
                    shape = SecretMasker.mask(summary),
                    runs = rows.size,
                    failed = failed.size,
                    failedSessions = failed.map { it.first }.distinct().size,
                    example = latest.command?.let(SecretMasker::mask),
                    lastError = latest.error?.let(SecretMasker::mask),
                    lastFailedAt = latest.at,
                )
            }
            .sortedWith(
                compareByDescending<AgentCommand> { it.failedSessions }
                    .thenByDescending { it.failed }
                    .thenBy { it.shape },
            )

        val top = groups.take(limit)
        // Totals count every command entry, even ones dropped above; with 20 groups and limit 15,
        // more is 5, never below 0.
        return AgentCommandsResponse(
            commands = top,
            runs = commandEntries.size,
            failed = commandEntries.count { it.second.failed },
            more = (groups.size - limit).coerceAtLeast(0),
        )
    }

  /**
   * Per-branch token usage and estimated cost for the sessions that have prompts in the range,
   * and which models in the results have no price.
   */
  suspend fun agentCost(
    range: DashboardRange,
    agent: String? = null,
    limit: Int = 15,
    area: String? = null,
  ): AgentCostResponse {
    val (sessions, _, cutoff) = loadFilteredSessions(range, agent, area)
    // Sessions with no plain prompts since the cutoff are dropped here, so they count in neither
    // the totals nor any branch.
    val mine = sessions.filter { it.plainPromptsSince(cutoff).isNotEmpty() }
    val facts = mine.map { it.facts }
    // With no catalog every model is reported as unpriced; the list is de-duplicated and sorted.
    val unpricedModels = facts.mapNotNull { it.model }.distinct()
      .filter { prices?.priceOf(it) == null }.sorted()

    // Branches sort by cost descending, then by name, so the cut at `limit` keeps the costliest
    // ones.
    val byBranch = mine.groupBy { it.facts.branch }.map { (branch, group) ->
      val sf = group.map { it.facts }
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
    // Totals below cover every branch, not only the first `limit`; more counts the rest, e.g. 20
    // branches with limit 15 gives 5, and fewer than 15 gives 0.
    val top = byBranch.take(limit)
    return AgentCostResponse(
      branches = top,
      inputTokens = facts.sumOf { it.inputTokens },
      cacheReadTokens = facts.sumOf { it.cacheReadTokens },
      cacheWriteTokens = facts.sumOf { it.cacheWriteTokens },
      outputTokens = facts.sumOf { it.outputTokens },
      estimatedCostUsd = estimateCost(facts),
      unpricedModels = unpricedModels,
      more = (byBranch.size - limit).coerceAtLeast(0),
    )
  }

    /**
     * Correction facts of the sessions in [range].
     */
    suspend fun fetchCorrectionFacts(
        range: DashboardRange,
        agent: String?,
        area: String?,
    ): List<CommitRecord> {
        val (sessions, _, since) = loadFilteredSessions(range, agent, area)
        return collectUnreadTurns(sessions, since)
    }

    /**
     * Counts, per touched area, the turns since the range start and the labeled ones among them,
     * together with up to three things the teammate said after those turns.
     */
    @Suppress("LongMethod")
    suspend fun fetchCorrections(
        range: DashboardRange,
        agent: String? = null,
        limit: Int = 15,
        area: String? = null,
    ): AgentCorrectionsResponse {
        val (sessions, labeler, since) = loadFilteredSessions(range, agent, area)
        val byPath = HashMap<String, TurnsCorrectionState>()
        val original = HashMap<String, Int>()
        var turns = 0
        var corrected = 0
        sessions.forEach { session ->
            val prompts = session.facts.prompts
            // Turns whose prompt is before since are skipped and count nowhere.
            session.groupToolsByTurn().forEach { (turn, tools) ->
                if (prompts[turn].at < since) return@forEach
                // The last turn has no next prompt, so follow stays null and the area gets no said
                // text.
                val next = prompts.getOrNull(turn + 1)
                val turnLabel = session.turnLabels[turn]
                // A correction lands after the prompt that asked — and interrupts bury it,
                // so look one row deeper for the teammate's words. Without a flagged
                // correction, a "read" turn takes the first non-blank line of the next prompt.
                val follow =
                    sequenceOf(
                        next,
                        if (next?.interrupt == true) prompts.getOrNull(turn + 2) else null,
                    ).filterNotNull().firstOrNull { it.correction }
                        ?: next?.takeIf { turnLabel == "read" }?.text?.lineSequence()
                            ?.firstOrNull { it.isNotBlank() }?.trim()?.let { prompts.getOrNull(turn + 1)?.copy(said = it) }
                turns++
                if (turnLabel != null) {
                    // Any non-null label counts as corrected, "read" included, and is tallied per
                    // label in original.
                    corrected++
                    original.merge(turnLabel, 1, Int::plus)
                }
                // distinct() counts a turn once per area even when it touched several files there;
                // a tool without a path falls into the area of "".
                tools.map { labeler.areaOf(it.path ?: "") }.distinct().forEach { area ->
                    val bucket = byPath.getOrPut(area) { TurnsCorrectionState() }
                    bucket.turns++
                    if (turnLabel != null) {
                        bucket.corrected++
                        follow?.said?.let { bucket.pairs += follow.at to it }
                    }
                }
            }
        }
        // Only areas with at least one labeled turn are kept, so turns is never zero when the
        // integer percent is taken; 2 labeled of 3 turns gives 66.
        val corrections =
            byPath
                .filterValues { it.corrected > 0 }
                .map { (area, stats) ->
                    AgentCorrectionArea(
                        id = area,
                        label = labeler.labelFor(area),
                        turns = stats.turns,
                        corrected = stats.corrected,
                        share = stats.corrected * 100 / stats.turns,
                        said = stats.pairs.sortedWith(PairLongFirstComparator<Any?>()).map { (_, said) -> said }.distinct().take(3),
                    )
                }.sortedWith(CorrectionIdTieBreakComparator(CorrectionShareTieBreakComparator(CorrectionCorrectedComparator<Any?>())))
        val interrupted = sessions.sumOf { it.interruptedPromptsSince(since).size }
        // This counts correction prompts, which can differ from the corrected turn count.
        val correctionPrompts = sessions.sumOf { it.correctionPromptsSince(since).size }
        // This is the number of areas dropped by limit, e.g. 20 areas with limit 15 gives 5, and 0
        // when all fit.
        val truncated = (corrections.size - limit).coerceAtLeast(0)
        val areas = corrections.take(limit)
        // total matches what fetchCorrectionFacts returns for the same range and filters.
        val unread = collectUnreadTurns(sessions, since).size
        return AgentCorrectionsResponse(
            turns = turns,
            corrected = corrected,
            corrections = correctionPrompts,
            interrupted = interrupted,
            areas = areas,
            truncated = truncated,
            originalTool = original,
            total = unread,
        )
    }

    /** Loads all agent cards concurrently and waits for every one of them. */
    suspend fun loadCards(
        range: DashboardRange,
        agent: String?,
        area: String?,
    ): AgentCards =
        coroutineScope {
            // If any fetch throws, coroutineScope cancels the others and rethrows, so a partial
            // AgentCards is never returned.
            val overview = async { this@AgentLogStore.overview(range, agent, area) }
            val files = async { listFiles(range, agent, 15, area) }
            val editFails = async { listEditFailures(range, agent, 15, area) }
            val commands = async { loadCommands(range, agent, 15, area) }
            val cost = async { agentCost(range, agent, 15, area) }
            val corrections = async { fetchCorrections(range, agent, 15, area) }
            val tools = async { this@AgentLogStore.tools(range, agent, 15, area) }
            val rhythm = async { this@AgentLogStore.rhythm(range, agent, area) }
            val prompts = async { fetchPrompts(range, agent, 15, area) }
            val survival = async { fetchSurvival(range, agent, 15, area) }
            // Every fetch has already started, so awaiting them in order costs about as long as
            // the slowest fetch, not their sum.
            AgentCards(
                overview = overview.await(),
                files = files.await(),
                edits = editFails.await(),
                commands = commands.await(),
                cost = cost.await(),
                corrections = corrections.await(),
                tools = tools.await(),
                rhythm = rhythm.await(),
                prompts = prompts.await(),
                survival = survival.await(),
            )
        }

    companion object {
        private val fileCategories = setOf("read", "edit")

        /**
         * Disk entries for session facts expire after 90 days.
         */
        private val cacheTtl: Duration = Duration.ofDays(90)

        fun createCache(builder: CacheBuilder): Cache = builder.open("Agent logs · session facts", 8, DiskPolicy(ttl = cacheTtl))

        fun createStore(builder: CacheBuilder): Cache = CorrectionStore.Factory.create(builder)

        // Collapses runs of whitespace for answer dedup.
        private val WHITESPACE = Regex("\\s+")
    }
}
