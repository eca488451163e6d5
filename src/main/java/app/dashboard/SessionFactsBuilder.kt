package app.dashboard

import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.reader.ReplaySource
import com.altatix.client.Json
import com.altatix.client.response.AgentItemResponse
import com.altatix.dashboard.agents.Asked
import com.altatix.dashboard.agents.Prompt
import com.altatix.dashboard.agents.SessionFacts
import com.altatix.dashboard.agents.ToolUse
import kotlin.math.max

/**
 * Reduces a sequence of CLI transcript lines into [SessionFacts].
 *
 * Typed [ReplayRead] events come from [ReplaySource]. Aggregation:
 * - [ReplayRead.Meta]: latest wins (sessionId / branch / model / `at` for the start time).
 * - [ReplayRead.Turn]: becomes a [Prompt]. Synthetic `[Request interrupted…]` turns are flagged `interrupt`.
 *   Prompts over 100 words get no excerpt. Prompts recognised by [CorrectionDetector] also carry their first
 *   non-blank line.
 * - [ReplayRead.Step]: every `tool` item is kept by id and later becomes a [ToolUse]; `notice` items reading
 *   "The conversation was compacted." are counted as compactions. A non-blank `message` item becomes the pending
 *   message of its turn; a later tool item in the same turn clears it.
 * - [ReplayRead.Usage]: absolute totals replace the counters, deltas are added.
 * - [ReplayRead.TurnEnd] and [ReplayRead.Edit]: only contribute to the end time.
 *
 * Questions come from `question` tool calls and from the last line of each turn's pending message.
 */
object SessionFactsBuilder {

    /**
     * Each element of lines is handed to source.read and may yield any number of reads. With no
     * input, the result has no prompts, endedAt 0 and fallbackSessionId.
     */
    fun buildSession(
        agent: String,
        fallbackSessionId: String,
        source: ReplaySource,
        lines: Sequence<String>,
    ): SessionFacts {
        var sessionId: String? = null
        var branch: String? = null
        var model: String? = null
        // Each Meta overwrites this, so a later Meta without `at` resets it to null and the start
        // time falls back to the first prompt.
        var firstAt: Long? = null
        // Usage reads report timestamp 0, so they never move the end time.
        var lastAt = 0L
        var compactionCount = 0
        var inputTokens = 0L
        var outputTokens = 0L
        var cacheReadTokens = 0L
        var cacheCreationTokens = 0L

        // Ordered list of prompts and a parallel map (turnId -> index).
        val prompts = mutableListOf<Prompt>()
        val turnIndex = HashMap<String, Int>()

        // Insertion-ordered tools by item id.
        val toolCalls = LinkedHashMap<String, AgentItemResponse>()

        // Per-turn pending assistant message step, keyed by turnId. A message step is set as "pending" when it
        // arrives; a tool step following it in the same turn clears it. The messages still pending at the end
        // are checked for a closing question.
        val pendingMsg = HashMap<String, Pair<Long, String>>()

        for (line in lines) {
            for (read in source.read(line)) {
                lastAt = max(lastAt, read.timestamp())

                when (read) {
                    is ReplayRead.Meta -> {
                        sessionId = read.sessionId
                        branch = read.branch
                        model = read.model
                        firstAt = read.at
                    }

                    is ReplayRead.Turn -> {
                        // A repeated turn id points at the newest prompt, but the earlier prompt
                        // stays in the list.
                        turnIndex[read.id] = prompts.size
                        prompts.add(toPrompt(read))
                    }

                    is ReplayRead.Step -> {
                        val step = read.item
                        val text = step.text
                        // tool step → store (latest record wins by id)
                        if (step.kind == "tool") {
                            // Replacing a value keeps the id's first insertion position, so tools
                            // stay ordered by first sighting.
                            toolCalls[step.id] = step
                            // The most recent pending message in this turn was not the final reply.
                            pendingMsg.remove(step.turnId)
                        } else if (
                            step.kind == "message" &&
                            text != null && text.isNotBlank()
                        ) {
                            // A later message in the same turn replaces this one; the pair holds
                            // its start time and text.
                            pendingMsg[step.turnId] = step.startedAt to text
                        } else if (
                            step.kind == "notice" &&
                            text == "The conversation was compacted."
                        ) {
                            // Only this exact text counts; any other wording is not a compaction.
                            compactionCount += 1
                        }
                    }

                    is ReplayRead.Edit -> {
                    }

                    is ReplayRead.TurnEnd -> {
                    }

                    is ReplayRead.Usage -> {
                        // With deltas 10 and 20, then an absolute 50, then a delta 5, the input
                        // count ends at 55.
                        if (read.absolute) {
                            // Absolute totals replace the counters.
                            inputTokens = read.input
                            outputTokens = read.output
                            cacheReadTokens = read.cacheRead
                            cacheCreationTokens = read.cacheWrite
                        } else {
                            // Per-line deltas accumulate.
                            inputTokens += read.input
                            outputTokens += read.output
                            cacheReadTokens += read.cacheRead
                            cacheCreationTokens += read.cacheWrite
                        }
                    }
                }
            }
        }

        // A tool whose turn id never appeared as a Turn gets turn -1.
        val tools = toolCalls.values.map { toToolUse(it, turnIndex[it.turnId] ?: -1) }
        // All tool calls are passed; collectAsked keeps only the question category.
        val asked = collectAsked(toolCalls.values, pendingMsg, turnIndex)

        return SessionFacts(
            agent = agent,
            sessionId = sessionId ?: fallbackSessionId,
            branch = branch,
            model = model,
            startedAt = firstAt ?: prompts.firstOrNull()?.at ?: 0L,
            endedAt = lastAt,
            compactions = compactionCount,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            cacheReadTokens = cacheReadTokens,
            cacheWriteTokens = cacheCreationTokens,
            prompts = prompts,
            tools = tools,
            questions = asked,
        )
    }

    // ── Question detection ──────────────────────────────────────────────────────────────────────

    private val wordRegex = Regex("\\s+")
    /**
     * Any run of whitespace separates words: "a  b\tc" gives 3. A blank string still counts as 1.
     */
    private fun countWords(s: String): Int = s.trim().split(wordRegex).size

    /**
     * Last non-empty line is a question (ends in `?` or its full-width form, after stripping surrounding
     * markdown markers) AND its word-count is at most 100.
     */
    fun extractQuestion(text: String): String? {
        // Strip surrounding markdown markers (*, _, >) and whitespace.
        fun stripMarkup(line: String): String =
            line.trim().trim('*', '_', '>')
                .trim()

        // Lines left empty after stripping markers, such as "**", are skipped.
        val lastLine = text.lineSequence()
            .map(::stripMarkup)
            .lastOrNull { it.isNotEmpty() }
            ?: return null
        val isQuestion = lastLine.endsWith('?') || lastLine.endsWith('\uff1f')
        if (!isQuestion || countWords(lastLine) > 100) return null
        return SecretMasker.mask(lastLine)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────────────────

    private fun ReplayRead.timestamp(): Long = when (this) {
        is ReplayRead.Meta -> this.at ?: 0L
        is ReplayRead.Turn -> this.at
        is ReplayRead.TurnEnd -> this.at
        is ReplayRead.Step -> this.item.endedAt ?: this.item.startedAt
        is ReplayRead.Edit -> this.at
        is ReplayRead.Usage -> 0L
    }

    private fun toPrompt(turn: ReplayRead.Turn): Prompt {
        // Interrupted turns carry no excerpt and are never checked as corrections.
        val interrupted = turn.prompt.startsWith("[Request interrupted")
        if (interrupted) return Prompt(at = turn.at, interrupt = true)
        // A prompt over 100 words loses its excerpt but can still be flagged as a correction.
        val rawExcerpt = turn.prompt.takeIf { countWords(it) <= 100 }
        val excerpt = rawExcerpt?.let { SecretMasker.mask(it.trim()) }
        if (!CorrectionDetector.isCorrection(turn.prompt)) {
            return Prompt(at = turn.at, text = excerpt)
        }
        // This expects at least one non-blank line; `first` throws on an all-blank prompt.
        val text = SecretMasker.mask(turn.prompt.lineSequence().first { it.isNotBlank() }.trim())
        return Prompt(at = turn.at, correction = true, said = text, text = excerpt)
    }

    private fun toToolUse(call: AgentItemResponse, turn: Int): ToolUse {
        // A non-zero exit code counts as a failure unless the call was denied.
        val failed = when {
            // An explicit failed status wins even for a denied call.
            call.status == "failed" -> true
            call.exitCode != null && call.exitCode != 0 && call.status != "denied" -> true
            else -> false
        }
        // A non-zero exit overrides the reported status: "done" with exit code 2 becomes "failed".
        val status = if (failed) "failed" else call.status
        val error = if (failed) ErrorLineExtractor.firstErrorLine(call.output) else null

        // Added/removed line summaries only for edit calls that completed successfully.
        val isEdit = call.category == "edit" && !failed && call.status == "done"
        val edits = if (isEdit) {
            val diff = call.changes.flatMap { it.diff }
            DiffLineHasher.addedLineHashes(diff) to DiffLineHasher.removedLineHashes(diff)
        } else {
            emptyList<Int>() to emptyList<Int>()
        }
        val (added, removed) = edits

        return ToolUse(
            tool = call.tool ?: "tool",
            category = call.category ?: "other",
            path = call.path,
            command = call.command,
            status = status,
            error = error,
            at = call.startedAt,
            turn = turn,
            added = added,
            removed = removed,
        )
    }

    /**
     * Questions asked through `question` tool calls (one [Asked] per entry of the `questions` array), plus the
     * closing question of a turn's pending assistant message when that turn has no tool question, sorted by time.
     */
    private fun collectAsked(
        questionCalls: Collection<AgentItemResponse>,
        pendingMessages: Map<String, Pair<Long, String>>,
        turnIndex: Map<String, Int>,
    ): List<Asked> {
        val toolAsked = questionCalls
            .filter { it.category == "question" }
            .flatMap { parseQuestions(it, turnIndex[it.turnId] ?: -1) }

        // Only turns with at least one parsed question count. A question call with an unreadable
        // input still lets that turn's message question through.
        val askedTurns = toolAsked.mapTo(HashSet()) { it.turn }
        // Messages whose turn id has no Turn record are dropped here, unlike tool questions, which
        // keep turn -1.
        val assistantAsked = pendingMessages.mapNotNull { (turnId, message) ->
            turnIndex[turnId]
                ?.takeIf { it !in askedTurns }
                ?.let { turn ->
                    extractQuestion(message.second)?.let { q ->
                        Asked(turn = turn, at = message.first, question = q)
                    }
                }
        }

        // The sort is stable, so at equal times tool questions stay ahead of message questions.
        return (toolAsked + assistantAsked).sortedWith(AskedByTime())
    }

    private fun parseQuestions(call: AgentItemResponse, turn: Int): List<Asked> {
        val inputStr = call.input ?: return emptyList()
        // Input that is not valid JSON yields no questions instead of failing the session.
        val root = runCatching { Json.mapper.readTree(inputStr) }
            .getOrNull() ?: return emptyList()
        val answersNode = root.path("answers")
        return root.path("questions").mapNotNull { q ->
            val rawText = q.path("question").asString("").trim()
            // Blank questions and questions over 100 words are skipped.
            val text = rawText.takeIf { it.isNotEmpty() && countWords(it) <= 100 } ?: return@mapNotNull null
            val options = q.path("options").mapNotNull { opt ->
                opt.path("label").asString("").takeIf { it.isNotBlank() }
            }
            // Answers are looked up by the trimmed, unmasked question text.
            val answer = answersNode.path(text).asString("").takeIf { it.isNotBlank() }
                ?.let { SecretMasker.mask(it) }
            Asked(
                turn = turn,
                at = call.startedAt,
                question = SecretMasker.mask(text),
                options = options,
                answer = answer,
            )
        }
    }
}
