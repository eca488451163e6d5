/*
 * Turns a session log, fed one line at a time, into ReplayRead events. State is kept between
 * calls, so lines must reach a single reader in file order. Each line first updates the session
 * meta, which is emitted only when it changes. User records then become tool results and turns,
 * assistant records become usage deltas, text steps and tool calls, and compact boundaries become
 * compactions. Tool calls are remembered by id so a later result can resend the same step with its
 * end time, status and output.
 */
package com.altatix.agentreplay.reader

import com.altatix.client.Json
import com.altatix.client.response.AgentItemChange
import com.altatix.client.response.AgentItemResponse
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Reads a Claude Code session log (`<config>/projects/<folder>/<session>.jsonl`, one record a line)
 * of a session run in [root]. A person's prompt starts a turn; the assistant's text and tool calls
 * are steps of that turn; a tool's result sends its call again with the outcome; each API message's
 * usage counts once; a compact boundary is a compaction. Side-chain (sub-agent) records are skipped.
 */
class ClaudeCodeReader(private val root: Path) : ReplaySource {
    /**
     * Holds the last emitted meta. Because it starts with every field null, the first readable
     * line always emits a Meta, since at is then filled.
     */
    private var meta = ReplayRead.Meta(null, null, null, null)
    /**
     * Id of the current turn, stamped on every step and compaction until the next prompt; it is
     * empty before the first prompt.
     */
    private var turnId = ""
    /**
     * Counts prompts, giving fallback ids "turn-1", "turn-2" to prompts without a uuid.
     */
    private var turns = 0
    /**
     * Maps tool calls by id so a result on a later user line finds its call. A result whose id is
     * not here is dropped.
     */
    private val calls = HashMap<String, AgentItemResponse>()

    /** Usage counted so far per API message id: input, output, cache read, cache write. */
    private val counted = HashMap<String, List<Long>>()

    override fun read(line: String): Iterable<ReplayRead> {
        // Lines LogLines cannot parse, or that lack a readable timestamp, yield nothing and leave
        // all state unchanged.
        val record = LogLines.parse(line) ?: return emptyList()
        val at = LogLines.time(LogLines.text(record, "timestamp")) ?: return emptyList()
        val reads = ArrayList<ReplayRead>()
        val message = record.path("message")
        // Each field falls back to the last known value, so a record missing a field never clears
        // it. A blank branch or the "<synthetic>" model counts as missing, and at keeps the first
        // time seen.
        val known = ReplayRead.Meta(
            sessionId = LogLines.text(record, "sessionId") ?: meta.sessionId,
            branch = LogLines.text(record, "gitBranch")?.ifBlank { null } ?: meta.branch,
            model = LogLines.text(message, "model")?.takeIf { it != "<synthetic>" } ?: meta.model,
            at = meta.at ?: at,
        )
        if (known != meta) {
            meta = known
            reads += known
        }
        // Side-chain records still update meta above, but add no turns, steps or usage.
        if (record.path("isSidechain").asBoolean(false)) return reads
        when (LogLines.text(record, "type")) {
            "user" -> readUser(record, message, at, reads)
            "assistant" -> readAssistant(record, message, at, reads)
            "system" -> if (LogLines.text(record, "subtype") == "compact_boundary") {
                // A boundary without a uuid gets an id from its time, e.g. "compact-5000" for at
                // 5000.
                reads += LogLines.compaction(LogLines.text(record, "uuid") ?: "compact-$at", turnId, at)
            }
        }
        return reads
    }

    private fun readUser(record: JsonNode, message: JsonNode, at: Long, reads: MutableList<ReplayRead>) {
        val content = message.path("content")
        // String content has no blocks, so no tool results are read from a plain-text prompt.
        val blocks = if (content.isArray) content.values() else emptyList()
        blocks.filter { LogLines.text(it, "type") == "tool_result" }.forEach { result ->
            val call = calls[LogLines.text(result, "tool_use_id")] ?: return@forEach
            val output = resultText(result.path("content"))
            // A result is done unless it is flagged as an error. An error whose text starts with
            // the refusal phrase counts as denied; any other error counts as failed.
            val status = when {
                !result.path("is_error").asBoolean(false) -> "done"
                output.startsWith("The user doesn't want to") -> "denied"
                else -> "failed"
            }
            // A question's result carries the person's answers beside the questions asked.
            val answers = record.path("toolUseResult").path("answers")
            // For a question call whose result has an answers object, the step's input is rebuilt.
            // The new object holds the questions from the call's own input beside the answers
            // given.
            val input = if (call.category == "question" && answers.isObject) {
                Json.mapper.createObjectNode().apply {
                    set("questions", Json.mapper.readTree(call.input ?: "{}").path("questions"))
                    set("answers", answers)
                }.toString()
            } else {
                call.input
            }
            // The updated copy replaces the stored call and is emitted with the same id, so the
            // earlier step is resent with its outcome.
            val done = call.copy(endedAt = at, status = status, output = output, input = input)
            calls[call.id] = done
            reads += ReplayRead.Step(done)
        }
        // Meta records (caveats, command output) and the summary that continues a compacted session are no prompts.
        if (record.path("isMeta").asBoolean(false) || record.path("isCompactSummary").asBoolean(false)) return
        val text = if (content.isString) {
            content.stringValue()
        } else {
            blocks.filter { LogLines.text(it, "type") == "text" }.mapNotNull { LogLines.text(it, "text") }.joinToString("\n")
        }
        // Blank text and local command echoes start no turn. A line carrying only tool results
        // therefore leaves turnId as it was.
        if (text.isBlank() || text.startsWith("<local-command-")) return
        turns++
        turnId = LogLines.text(record, "uuid") ?: "turn-$turns"
        // A slash command prompt is shown as the command the person typed; any other prompt is
        // shown as is.
        reads += ReplayRead.Turn(turnId, at, slashCommand(text) ?: text)
    }

    private fun readAssistant(record: JsonNode, message: JsonNode, at: Long, reads: MutableList<ReplayRead>) {
        val usage = message.path("usage")
        if (usage.isObject) {
            val cacheRead = usage.path("cache_read_input_tokens").asLong(0L)
            val cacheWrite = usage.path("cache_creation_input_tokens").asLong(0L)
            // Input includes cache reads and writes. Input 10, cache read 100 and cache write 5
            // give [115, output, 100, 5].
            val input = usage.path("input_tokens").asLong(0L) + cacheRead + cacheWrite
            val now = listOf(input, usage.path("output_tokens").asLong(0L), cacheRead, cacheWrite)
            // A message written over several records repeats its usage: only what grew is added.
            val id = LogLines.text(message, "id") ?: LogLines.text(record, "uuid").orEmpty()
            // If a message is logged first with output 20 and then with output 50, 20 and then 30
            // are added. Repeating equal usage adds nothing, so no Usage is emitted.
            val before = counted[id] ?: listOf(0L, 0L, 0L, 0L)
            counted[id] = now
            val delta = now.zip(before) { a, b -> a - b }
            if (delta.any { it != 0L }) reads += ReplayRead.Usage(false, delta[0], delta[1], delta[2], delta[3])
        }
        // Text and tool_use blocks each become a step, and other block types are ignored. A text
        // step's id appends the block index to the record uuid, so two text blocks of one record
        // stay distinct.
        message.path("content").values().forEachIndexed { index, block ->
            when (LogLines.text(block, "type")) {
                "text" -> LogLines.text(block, "text")?.takeIf { it.isNotBlank() }?.let {
                    reads += ReplayRead.Step(
                        AgentItemResponse(
                            id = "${LogLines.text(record, "uuid")}#$index",
                            turnId = turnId,
                            kind = "message",
                            text = it,
                            startedAt = at,
                            status = "done",
                        ),
                    )
                }

                "tool_use" -> {
                    // The call is stored before its result can arrive on a later user line. It is
                    // emitted now as done with no end time, and the result resends it.
                    val call = toolCall(block, at)
                    calls[call.id] = call
                    reads += ReplayRead.Step(call)
                }
            }
        }
    }

    private fun toolCall(block: JsonNode, at: Long): AgentItemResponse {
        val name = LogLines.text(block, "name") ?: "tool"
        val input = block.path("input")
        // Takes file_path, or notebook_path when that is absent, made relative to root by
        // LogLines.relative.
        val file = LogLines.relative(root, LogLines.text(input, "file_path") ?: LogLines.text(input, "notebook_path"))
        // Edit gives one diff and MultiEdit one per edit. Write gives a diff from nothing to the
        // new content, and other tools carry no changes.
        val changes = when (name) {
            "Edit" -> listOf(LogLines.diff(LogLines.text(input, "old_string"), LogLines.text(input, "new_string")))
            "MultiEdit" -> input.path("edits").values().map { LogLines.diff(LogLines.text(it, "old_string"), LogLines.text(it, "new_string")) }
            "Write" -> listOf(LogLines.diff(null, LogLines.text(input, "content")))
            else -> emptyList()
        }
        // Id-less blocks fall back to "tool-<at>", so two such calls at the same time share an id,
        // and the later one replaces the earlier in calls. command is kept only for Bash, and
        // tools not in CATEGORIES get "other".
        return AgentItemResponse(
            id = LogLines.text(block, "id") ?: "tool-$at",
            turnId = turnId,
            kind = "tool",
            startedAt = at,
            tool = name,
            category = CATEGORIES[name] ?: "other",
            path = file,
            command = LogLines.text(input, "command")?.takeIf { name == "Bash" },
            status = "done",
            input = input.toString(),
            changes = changes.map { AgentItemChange(it) },
        )
    }

    /**
     * String content is taken whole. Array content joins the text of its blocks with newlines,
     * skipping blocks without text.
     */
    private fun resultText(content: JsonNode): String =
        if (content.isString) {
            content.stringValue()
        } else {
            content.values().mapNotNull { LogLines.text(it, "text") }.joinToString("\n")
        }

    /** `<command-name>/x</command-name>…<command-args>a</command-args>` as the person typed it: "/x a". */
    private fun slashCommand(text: String): String? {
        // Without a command-name tag this returns null, and the raw text is used instead.
        val name = COMMAND_NAME.find(text)?.groupValues?.get(1) ?: return null
        val args = COMMAND_ARGS.find(text)?.groupValues?.get(1).orEmpty()
        // With no args, "/x " is trimmed to "/x".
        return "$name $args".trim()
    }

    companion object {
        private val CATEGORIES = mapOf(
            "Read" to "read", "NotebookRead" to "read",
            "Edit" to "edit", "MultiEdit" to "edit", "Write" to "edit", "NotebookEdit" to "edit",
            "Bash" to "command",
            "AskUserQuestion" to "question",
            "Grep" to "search", "Glob" to "search", "LS" to "search",
        )
        /**
         * Both patterns are lazy, so each takes the first tag pair. Only the args pattern spans
         * newlines, because of DOT_MATCHES_ALL.
         */
        private val COMMAND_NAME = Regex("<command-name>(.*?)</command-name>")
        private val COMMAND_ARGS = Regex("<command-args>(.*?)</command-args>", RegexOption.DOT_MATCHES_ALL)
    }
}
