/*
 * Turns each line of a Codex rollout log into replay reads, and keeps state from line to line: the
 * latest Meta sent, the current turn id and its counter, and the items each call id opened. read
 * parses the line and drops it when it is not an object or has no parseable timestamp, then
 * chooses a branch by record type and payload type. Prompts and aborts go through turn, which sets
 * the turn id that every later step carries. Tool calls go through call, which stores their items
 * so a later output record can send them again with an exit code and output. Lines must arrive in
 * log order.
 */
package com.altatix.agentreplay.reader

import com.altatix.client.response.AgentItemChange
import com.altatix.client.response.AgentItemResponse
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Reads a Codex rollout log (`<home>/sessions/YYYY/MM/DD/rollout-*.jsonl`, one record a line) of a
 * session run in [root]. A user message starts a turn, an aborted turn is an interrupt, the shell
 * and apply_patch calls are tool steps (sent again when their output arrives), token counts are
 * cumulative totals, and a compacted record is a compaction.
 */
class CodexReader(private val root: Path) : ReplaySource {
    /**
     * All four fields start null; session_meta and turn_context each fill theirs through copy, so
     * neither record erases what the other set.
     */
    private var meta = ReplayRead.Meta(null, null, null, null)
    /**
     * Empty until the first prompt, so a step logged before any user message carries an empty turn
     * id.
     */
    private var turnId = ""
    /**
     * Counts prompts and aborts alike; the third one gives "turn-3".
     */
    private var turns = 0

    /** The items each call id opened: one for a command, one per file for a patch. */
    private val calls = HashMap<String, List<AgentItemResponse>>()

    override fun read(line: String): Iterable<ReplayRead> {
        // Nothing is read from a line that is not a JSON object, or whose timestamp is missing or
        // not ISO-8601; at is epoch milliseconds and is used in ids too.
        val record = LogLines.parse(line) ?: return emptyList()
        val at = LogLines.time(LogLines.text(record, "timestamp")) ?: return emptyList()
        val payload = record.path("payload")
        val reads = ArrayList<ReplayRead>()
        // Record types not named below, and unknown payload types, add nothing.
        when (LogLines.text(record, "type")) {
            "session_meta" -> meta(
                reads,
                meta.copy(
                    sessionId = LogLines.text(payload, "id"),
                    branch = LogLines.text(payload.path("git"), "branch"),
                    at = LogLines.time(LogLines.text(payload, "timestamp")) ?: at,
                ),
            )

            "turn_context" -> meta(reads, meta.copy(model = LogLines.text(payload, "model") ?: meta.model))
            "compacted" -> reads += LogLines.compaction("compact-$at", turnId, at)

            "event_msg" -> when (LogLines.text(payload, "type")) {
                "user_message" -> LogLines.text(payload, "message")?.takeIf { it.isNotBlank() }?.let { reads += turn(at, it) }
                "turn_aborted" -> reads += turn(at, "[Request interrupted by user]")
                "task_complete" -> reads += ReplayRead.TurnEnd(at)
                "token_count" -> payload.path("info").path("total_token_usage").takeIf { it.isObject }?.let { usage ->
                    reads += ReplayRead.Usage(
                        absolute = true,
                        input = usage.path("input_tokens").asLong(0L),
                        output = usage.path("output_tokens").asLong(0L),
                        cacheRead = usage.path("cached_input_tokens").asLong(0L),
                        cacheWrite = 0L,
                    )
                }
            }

            "response_item" -> when (LogLines.text(payload, "type")) {
                "message" -> if (LogLines.text(payload, "role") == "assistant") {
                    // Joins the string "text" of each content part with newlines and skips parts
                    // without one, so an assistant message made only of non-text parts sends no
                    // step.
                    val text = payload.path("content").values().mapNotNull { LogLines.text(it, "text") }.joinToString("\n")
                    if (text.isNotBlank()) {
                        reads += ReplayRead.Step(
                            AgentItemResponse(id = "message-$at", turnId = turnId, kind = "message", text = text, startedAt = at, status = "done"),
                        )
                    }
                }

                "function_call" -> call(payload, at, LogLines.parse(LogLines.text(payload, "arguments") ?: "{}"), reads)
                "custom_tool_call" -> call(payload, at, null, reads)
                "function_call_output", "custom_tool_call_output" -> {
                    // An output whose call id was never seen yields nothing, since reads is still
                    // empty on this branch.
                    val items = calls[LogLines.text(payload, "call_id")] ?: return reads
                    // Every item the call opened, such as each file of a patch, is sent again
                    // under its own id; exit code 1 marks it "failed", and a missing exit code
                    // counts as 0, which marks it "done".
                    val (exitCode, output) = outcome(LogLines.text(payload, "output").orEmpty())
                    items.forEach { item ->
                        reads += ReplayRead.Step(
                            item.copy(endedAt = at, exitCode = exitCode, output = output, status = if (exitCode == 0) "done" else "failed"),
                        )
                    }
                }
            }
        }
        return reads
    }

    /**
     * Sends the Meta only when it differs from the last one sent, comparing all four fields, so a
     * repeated turn_context with the same model adds nothing.
     */
    private fun meta(reads: MutableList<ReplayRead>, known: ReplayRead.Meta) {
        if (known == meta) return
        meta = known
        reads += known
    }

    /**
     * Aborts come through here too, so an interrupt opens a new turn with the fixed prompt text
     * rather than ending the current one.
     */
    private fun turn(at: Long, prompt: String): ReplayRead.Turn {
        turns++
        turnId = "turn-$turns"
        return ReplayRead.Turn(turnId, at, prompt)
    }

    /** A shell command (a read when it only prints one file) or a patch, one item per file it changes. */
    private fun call(payload: JsonNode, at: Long, arguments: JsonNode?, reads: MutableList<ReplayRead>) {
        // Without a call id the item gets "call-$at" as its id.
        val id = LogLines.text(payload, "call_id") ?: "call-$at"
        val name = LogLines.text(payload, "name") ?: "tool"
        // Keeps only the string elements of a "command" array; a missing or non-array command
        // gives an empty list, and argv.first() below runs only when a second element exists.
        val argv = arguments?.path("command")?.takeIf { it.isArray }?.values()
            ?.mapNotNull { it.takeIf { node -> node.isString }?.stringValue() }.orEmpty()
        // A custom call named apply_patch gives its "input" text; otherwise an argv of the form
        // ["apply_patch", "<patch>"] gives its second element.
        val patch = LogLines.text(payload, "input")?.takeIf { name == "apply_patch" }
            ?: argv.getOrNull(1)?.takeIf { argv.first() == "apply_patch" }
        // The base item for every branch; input is the raw arguments JSON, which is null for
        // custom tool calls.
        val item = AgentItemResponse(
            id = id, turnId = turnId, kind = "tool", startedAt = at, tool = name, status = "done", input = arguments?.toString(),
        )
        // One item per patched file: the first keeps the call id, the later ones get "#1", "#2",
        // and so on. A patch with no file header yields no items and so no steps.
        val items = if (patch != null) {
            patchFiles(patch).mapIndexed { index, (file, diff) ->
                item.copy(
                    id = if (index == 0) id else "$id#$index", tool = "apply_patch", category = "edit",
                    path = LogLines.relative(root, file), changes = listOf(AgentItemChange(diff)),
                )
            }
        } else {
            // ["bash", "-lc", "<script>"] is the script; a plain argv is joined; newer logs give "cmd".
            val command = if (argv.size == 3 && argv[1] == "-lc") argv[2] else argv.joinToString(" ").ifEmpty { LogLines.text(arguments, "cmd") }
            // READ must match the whole trimmed command, and group 2 is the file with its quotes
            // stripped: "sed -n '1,80p' src/A.kt" reads src/A.kt, while "cat a | grep x" fails the
            // full match and stays a command.
            val read = command?.let { READ.matchEntire(it.trim()) }?.groupValues?.get(2)?.trim('\'', '"')
            // A read wins over a plain command; a call that gives neither argv nor "cmd" becomes
            // "other".
            when {
                read != null -> listOf(item.copy(category = "read", path = LogLines.relative(root, read), command = command))
                command != null -> listOf(item.copy(category = "command", command = command))
                else -> listOf(item.copy(category = "other"))
            }
        }
        // Stored so the matching output record can send these items again; a later call with the
        // same id replaces them.
        calls[id] = items
        items.forEach { reads += ReplayRead.Step(it) }
    }

    /** The files of an apply_patch text with their "+"/"-" lines. */
    private fun patchFiles(patch: String): List<Pair<String, List<String>>> {
        // Lines before the first file header are dropped, other "***" lines are skipped, and "@@"
        // or context lines are ignored. So "*** Update File: a.kt", "@@", "-x", "+y" gives
        // ("a.kt", ["-x", "+y"]).
        val files = ArrayList<Pair<String, MutableList<String>>>()
        for (line in patch.lines()) {
            val file = PATCH_FILE.matchEntire(line)?.groupValues?.get(1)
            when {
                file != null -> files += file.trim() to ArrayList()
                line.startsWith("***") -> {}
                (line.startsWith("+") || line.startsWith("-")) && files.isNotEmpty() -> files.last().second += line
            }
        }
        return files
    }

    /** A call's exit code and output: `{"output", "metadata": {"exit_code"}}`, or text starting "Exit code: N". */
    private fun outcome(raw: String): Pair<Int, String> {
        // JSON output wins: metadata.exit_code gives the code (default 0), and its "output" field
        // gives the output, or empty when absent.
        val json = LogLines.parse(raw)
        if (json != null) return json.path("metadata").path("exit_code").asInt(0) to LogLines.text(json, "output").orEmpty()
        // Otherwise the raw text is the output, and the code comes from the first line starting
        // "Exit code: N". "Exit code: 2\n…" gives 2, and no such line gives 0.
        val code = EXIT_CODE.find(raw)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return code to raw
    }

    companion object {
        /**
         * Matches the header of an added, updated or deleted file; group 1 is its path.
         */
        private val PATCH_FILE = Regex("\\*\\*\\* (?:Add|Update|Delete) File: (.+)")
        /**
         * MULTILINE lets ^ match at the start of any line, not only the first.
         */
        private val EXIT_CODE = Regex("^Exit code: (\\d+)", RegexOption.MULTILINE)

        /** A command that only prints one file: cat, nl, head, tail or sed -n with a range. */
        private val READ = Regex("(cat|nl -ba|head -n \\d+|tail -n \\d+|sed -n '?[0-9,]+p'?) (\\S+)")
    }
}
