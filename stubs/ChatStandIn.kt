/*
 * STAND-IN for a chat model, for tests and local runs; it is not a language model.
 * A small OpenAI-compatible chat-completions server on a loopback port (POST <url>/chat/completions) that
 * computes each answer from the request, by what the system prompt asks for and the tools offered:
 *   insights and agent readings   JSON built from the fenced `ID | label | value` rows: their ids as cites, their
 *                                 labels and values (so every number) as titles and details;
 *   a review (submit_review)      lists the person's commits, opens some with commit_diff, then submits a review
 *                                 citing the fact rows and the commits it opened; after a rejection it reads the
 *                                 "- " lines (commits to open, references that did not stand, numbers refused) and
 *                                 submits again;
 *   a chat (other tools)          reads with a tool the question names, then answers from the fact rows that
 *                                 match the question and what the tool returned;
 *   compaction ("You compact")    the calls and results of the fenced transcript;
 *   correction verdicts           {"verdicts":[{"id","corrects"}]}, from the words of what the person wrote next;
 *   note drafts                   {"text"} for a rule, {"name","text"} for a skill, from the fenced card.
 * Start: java -cp target/test-classes:target/dashboard.jar stubs.ChatStandInKt [--port N]
 * then set DASHBOARD_AI_URL to the URL it prints and DASHBOARD_AI_MODEL to any name.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

class ChatStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val json = JsonMapper.builder().build()

    /** Completions answered, numbering the answers. */
    private var requests = 0

    /** The base URL to give as DASHBOARD_AI_URL. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { exchange ->
            try {
                // Only a POST to a path ending in /chat/completions is answered here; the OpenAI
                // API's other endpoints, such as GET /v1/models, get 404, and no Authorization
                // header is checked, where the OpenAI API refuses a request without a valid key.
                if (exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/chat/completions")) {
                    answer(exchange, 404, error("No such endpoint: ${exchange.requestURI.path}"))
                } else {
                    // Only messages, tools and model are read: stream, temperature, max_tokens and
                    // the like are ignored, so the answer is always one JSON completion, where the
                    // OpenAI API streams server-sent events when stream is true.
                    val request = json.readTree(exchange.requestBody.readAllBytes())
                    val number = synchronized(this) { ++requests }
                    answer(exchange, 200, completion(number, request))
                }
            } catch (e: Exception) {
                // Any failure, a body that is not JSON included, gives 500 here, where the OpenAI
                // API answers a malformed request with 400.
                answer(exchange, 500, error(e.message ?: e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** A tool call the model made earlier in the conversation, with the text its result came back as. */
    private class Call(val name: String, val args: JsonNode, val result: String?) {
        fun arg(field: String): String? = args.get(field)?.takeIf { !it.isNull && !it.isContainer }?.asString()
        val rejected: Boolean get() = result == null || result.startsWith("Rejected") || result.startsWith("Not ")
    }

    /** The request as the features write it: the system prompt, the first user message, the calls so far, the tools. */
    private class Talk(val system: String, val firstUser: String, val lastUser: String, val calls: List<Call>,
                       val tools: List<String>, val argumentFree: Set<String>)

    /** The answer: a text, or tool calls (name and arguments). */
    private class Reply(val text: String?, val calls: List<Pair<String, Map<String, Any?>>> = emptyList())

    /** One fact row `ID | label | value…`. */
    private class Row(val id: String, val label: String, val value: String) {
        val letter: Char get() = id[0]
        val text: String get() = "$label $value"
    }

    private fun completion(number: Int, request: JsonNode): Map<String, Any?> {
        val talk = read(request)
        // The kind of answer is picked from fixed phrases of the system prompt and the offered
        // tool names, not generated; a request that matches none of them is answered as a chat.
        val reply = when {
            talk.system.startsWith("You compact") -> Reply(compact(talk.lastUser))
            "submit_review" in talk.tools -> review(talk)
            "{\"verdicts\"" in talk.system -> Reply(verdicts(talk.firstUser))
            "Write a skill" in talk.system -> Reply(skill(talk.firstUser))
            "Write one rule" in talk.system -> Reply(rule(talk.firstUser))
            "\"insights\"" in talk.system -> Reply(insights(talk.firstUser))
            else -> chat(talk)
        }
        val message = linkedMapOf<String, Any?>("role" to "assistant", "content" to reply.text)
        if (reply.calls.isNotEmpty()) {
            message["tool_calls"] = reply.calls.mapIndexed { index, (name, args) ->
                mapOf(
                    "id" to "call_${number}_$index",
                    "type" to "function",
                    "function" to mapOf("name" to name, "arguments" to json.writeValueAsString(args)),
                )
            }
        }
        // Token counts here are characters divided by four, not tokenizer counts as the OpenAI API
        // reports: messages serialised to 400 characters count as 100 prompt tokens.
        val promptTokens = request.path("messages").toString().length / 4
        val completionTokens = json.writeValueAsString(message).length / 4
        return mapOf(
            "id" to "chatcmpl-$number",
            "object" to "chat.completion",
            "created" to System.currentTimeMillis() / 1000,
            "model" to request.path("model").asString(),
            "choices" to listOf(
                mapOf(
                    "index" to 0,
                    "message" to message,
                    "finish_reason" to if (reply.calls.isEmpty()) "stop" else "tool_calls",
                ),
            ),
            "usage" to mapOf(
                "prompt_tokens" to promptTokens,
                "completion_tokens" to completionTokens,
                "total_tokens" to promptTokens + completionTokens,
            ),
        )
    }

    private fun read(request: JsonNode): Talk {
        val messages = request.path("messages").toList()
        val results = messages.filter { it.path("role").asString() == "tool" }
            .associate { it.path("tool_call_id").asString() to textOf(it.get("content")) }
        val calls = messages.filter { it.path("role").asString() == "assistant" }
            .flatMap { it.path("tool_calls").toList() }
            .map { call ->
                val function = call.path("function")
                val args = runCatching { json.readTree(function.path("arguments").asString().ifBlank { "{}" }) }
                    .getOrNull() ?: json.createObjectNode()
                Call(function.path("name").asString(), args, results[call.path("id").asString()])
            }
        val users = messages.filter { it.path("role").asString() == "user" }.map { textOf(it.get("content")) }
        val tools = request.path("tools").toList().map { it.path("function") }
        return Talk(
            system = messages.filter { it.path("role").asString() == "system" }.joinToString("\n") { textOf(it.get("content")) },
            firstUser = users.firstOrNull().orEmpty(),
            lastUser = users.lastOrNull().orEmpty(),
            calls = calls,
            tools = tools.map { it.path("name").asString() },
            argumentFree = tools.filter { it.path("parameters").path("required").size() == 0 }
                .mapTo(HashSet()) { it.path("name").asString() },
        )
    }

    /** A message's content: a string, or the texts of its parts. */
    private fun textOf(content: JsonNode?): String = when {
        content == null || content.isNull -> ""
        content.isArray -> content.toList().joinToString("\n") { it.path("text").asString() }
        else -> content.asString()
    }

    // ---------- insights ----------

    private fun insights(user: String): String {
        val data = fenced(user)
        val rows = rowsOf(data)
        val idLike = idPattern(rows)
        val focus = FOCUS.find(user.substringBefore("<data"))?.groupValues?.get(1)
        val words = focus?.let { wordsOf(it) }.orEmpty()
        // Rows that would put an id into a title or a detail are left out; rows the focus names come first.
        val usable = rows.filter { !idLike.containsMatchIn(it.text) }
            .sortedByDescending { row -> words.count { it in row.text.lowercase() } }
        // One row of each section first, so the insights speak of different things.
        val chosen = (usable.distinctBy { it.letter } + usable)
            .distinctBy { it.id }
            .distinctBy { it.label.lowercase() }
            .take(6)
        val insights = chosen.map { row ->
            mapOf(
                "kind" to (KINDS[row.letter] ?: "pattern"),
                "title" to row.label.take(160),
                "detail" to "${row.label}: ${row.value}.".take(800),
                "cites" to listOf(row.id),
            )
        }
        val totals = rows.firstOrNull { it.letter == 'M' && !idLike.containsMatchIn(it.text) }
        val headline = totals?.let { "${subjectOf(data)} in this range: ${it.label.lowercase()}, ${it.value}." }
        return json.writeValueAsString(mapOf("headline" to headline, "insights" to insights))
    }

    // ---------- review ----------

    private fun review(talk: Talk): Reply {
        val rows = rowsOf(fenced(talk.firstUser))
        val known = numbersIn(talk.firstUser)
        if (talk.calls.none { it.name == "commits" && !it.rejected }) {
            return Reply(
                null,
                listOfNotNull(
                    ("read_skill" to mapOf<String, Any?>("names" to listOf("reading-code"))).takeIf { "read_skill" in talk.tools },
                    "commits" to emptyMap(),
                ),
            )
        }
        // The person's commits as the commits tool listed them: short sha and subject.
        val listed = talk.calls.filter { it.name == "commits" && !it.rejected }
            .flatMap { call -> call.result!!.lines().mapNotNull { LISTED.find(it) } }
            .associate { it.groupValues[1] to it.groupValues[2] }
        val diffs = talk.calls.filter { it.name == "commit_diff" }
        val opened = diffs.filter { it.arg("file") != null && !it.rejected }.mapNotNull { it.arg("sha") }.distinct()
        val refused = diffs.filter { it.arg("file") != null && it.rejected }.mapNotNull { it.arg("sha") }.toSet()
        // The first text file of each commit whose files were listed (null: none to open).
        val firstFile = diffs.filter { it.arg("file") == null && !it.rejected }.associate { call ->
            call.arg("sha")!! to call.result!!.lines().drop(1)
                .firstOrNull { FILE_ROW.containsMatchIn(it) && !it.endsWith("| not text") }
                ?.substringBefore(" | ")
        }
        val submissions = talk.calls.filter { it.name == "submit_review" }
        val problems = submissions.mapNotNull { it.result }.filter { it.startsWith("Rejected") }
            .flatMap { result -> result.lines().filter { it.startsWith("- ") }.map { it.removePrefix("- ") } }
        val asked = problems.mapNotNull { OPEN_AT_LEAST.find(it)?.groupValues?.get(1)?.toInt() }.maxOrNull() ?: 0
        val wanted = maxOf(minOf(4, listed.size), asked)
        if (opened.size < wanted) {
            val candidates = listed.keys.filter { it !in opened && it !in refused && !(it in firstFile && firstFile[it] == null) }
            val open = candidates.filter { firstFile[it] != null }.take(wanted - opened.size)
            val list = candidates.filter { it !in firstFile }.take(wanted - opened.size - open.size)
            if (open.isNotEmpty() || list.isNotEmpty()) {
                return Reply(
                    null,
                    open.map { "commit_diff" to mapOf<String, Any?>("sha" to it, "file" to firstFile[it]) } +
                        list.map { "commit_diff" to mapOf<String, Any?>("sha" to it) },
                )
            }
        }
        // What the rejections refused: references that did not stand, and numbers not in the facts.
        val dropped = problems.mapNotNull { CITES.find(it)?.groupValues?.get(1) }.toSet()
        val refusedNumbers = problems.mapNotNull { QUOTES.find(it)?.groupValues?.get(1) }
            .flatMap { it.split(", ") }.toSet()
        fun clean(text: String) = scrub(text, known - refusedNumbers)

        val dimensions = mutableListOf<Map<String, Any?>>()
        fun measured(dimension: String, row: Row?) {
            if (row == null || row.id in dropped) return
            dimensions += mapOf(
                "id" to dimension,
                "summary" to clean("Counted from Git: ${row.label}, ${row.value}."),
                "findings" to listOf(
                    mapOf("claim" to clean("${row.label}: ${row.value}."), "basis" to "measured", "evidence" to listOf(row.id)),
                ),
            )
        }
        fun read(dimension: String, sha: String?) {
            if (sha == null || "commit:$sha" in dropped) return
            val file = diffs.firstOrNull { it.arg("sha") == sha && it.arg("file") != null }?.arg("file")
            val subject = listed[sha].orEmpty()
            dimensions += mapOf(
                "id" to dimension,
                "summary" to clean("Read in the code of \"$subject\": the change to $file, opened in full."),
                "findings" to listOf(
                    mapOf(
                        "claim" to clean("In \"$subject\" they changed $file; its diff was read line by line."),
                        "basis" to "read",
                        "evidence" to listOf("commit:$sha"),
                    ),
                ),
            )
        }
        measured("strengths", rows.firstOrNull { it.letter == 'F' } ?: rows.firstOrNull { it.letter == 'M' })
        measured("ownership", rows.firstOrNull { it.letter == 'A' })
        measured("rhythm", rows.firstOrNull { it.letter == 'M' && it.label in setOf("Rhythm", "Active days") })
        measured("reliability", rows.firstOrNull { it.letter == 'R' && it.label == "Rewritten" })
        read("design", opened.getOrNull(0))
        read("style", opened.getOrNull(1))
        read("consistency", opened.getOrNull(2))
        val totals = rows.firstOrNull { it.letter == 'M' }
        val submission = mapOf(
            "headline" to totals?.let { clean("${subjectOf(fenced(talk.firstUser))} in this range: ${it.label.lowercase()}, ${it.value}.") },
            "dimensions" to dimensions,
            "limits" to listOf("Why each change was made, and what review or pairing shaped it, is not in Git."),
        )
        return Reply(null, listOf("submit_review" to submission))
    }

    // ---------- chat ----------

    private fun chat(talk: Talk): Reply {
        val question = QUESTION.find(talk.firstUser)?.groupValues?.get(1) ?: talk.lastUser.lineSequence().first()
        val words = wordsOf(question)
        // A tool the question names (and that needs no arguments) is read once before answering.
        if (talk.calls.isEmpty()) {
            val tool = talk.tools.filter { it in talk.argumentFree && it != "read_skill" }.firstOrNull { name ->
                name.split('_').any { part -> part.length >= 4 && words.any { it.startsWith(part.trimEnd('s')) } }
            }
            if (tool != null) return Reply(null, listOf(tool to emptyMap()))
        }
        val rows = rowsOf(fenced(talk.firstUser))
        val matching = rows.filter { row -> words.any { it in row.text.lowercase() } }
        // Up to three rows that match, then the first area, file and person, which name what the answer rests on.
        val chosen = (matching.take(3) + rows.filter { it.letter in "AFP" }.distinctBy { it.letter })
            .distinctBy { it.id }
            .ifEmpty { rows.take(3) }
        val read = talk.calls.filter { !it.rejected }.flatMap { it.result!!.lines().drop(1).take(3) }
        val answer = buildString {
            append("From the facts: ")
            append(chosen.joinToString(" ") { "${it.label}: ${it.value}." }.ifEmpty { "nothing in them answers that." })
            if (read.isNotEmpty()) append(" What I read: ").append(read.joinToString("; ")).append('.')
        }
        return Reply(answer)
    }

    // ---------- compaction ----------

    private fun compact(user: String): String {
        val transcript = fenced(user)
        val calls = CALLED.findAll(transcript).map { "${it.groupValues[1]} ${it.groupValues[2]}" }.toList()
        val results = RESULT.findAll(transcript).map { "${it.groupValues[1]}: ${it.groupValues[2].trimEnd('.')}" }.toList()
        return "Called ${calls.size} tools: ${calls.joinToString("; ")}. They answered: ${results.joinToString("; ")}."
    }

    // ---------- agent features ----------

    private fun verdicts(user: String): String {
        val verdicts = fenced(user).split(Regex("\n\n(?=T\\d+\n)")).mapNotNull { block ->
            val id = block.lineSequence().first().trim().takeIf { TURN.matches(it) } ?: return@mapNotNull null
            val said = block.substringAfter("The person then wrote:", "").trim().lowercase()
            mapOf("id" to id, "corrects" to CORRECTING.containsMatchIn(said))
        }
        return json.writeValueAsString(mapOf("verdicts" to verdicts))
    }

    private fun rule(user: String): String {
        val card = fenced(user)
        val files = field(card, "Top-level files of the folder:")?.split(", ").orEmpty()
        val command = field(card, "Command:")
        val wording = field(card, "Latest wording:")
        val text = when {
            command != null -> {
                val how = when {
                    "gradlew" in files -> "Run it with `./gradlew` here."
                    "package.json" in files -> "Run it through the scripts in package.json here."
                    "Makefile" in files -> "Run it through `make` here."
                    "pom.xml" in files -> "Run it with `mvn` here."
                    else -> "Run it like this instead: …"
                }
                "- `$command` fails here" + (field(card, "The line that says what went wrong:")?.let { ": $it" } ?: "") + ". $how"
            }
            card.startsWith("A question") -> {
                val answer = ANSWERED.findAll(card).maxByOrNull { it.groupValues[2].toInt() }?.groupValues?.get(1)
                if (answer != null) "- Do not ask \"$wording\": the answer is \"$answer\"."
                else "- Ask \"$wording\" only when it is unclear; when the answer applies is for the person to fill: …"
            }
            else -> "- $wording"
        }
        return json.writeValueAsString(mapOf("text" to text))
    }

    private fun skill(user: String): String {
        val card = fenced(user)
        val command = field(card, "Command:")
        val subject = field(card, "Latest wording:") ?: command ?: "the task"
        val name = subject.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(64).trimEnd('-').ifEmpty { "note" }
        val steps = if (command != null) {
            listOf("Run `$command`.") + listOfNotNull(field(card, "The line that says what went wrong:")?.let { "If it fails with \"$it\", fix that first." })
        } else {
            listOf("$subject.") + card.lines().filter { it.startsWith("Also worded: ") }.map { it.removePrefix("Also worded: ") + "." }
        }
        val text = "---\nname: $name\ndescription: \"$subject. Use when the person asks for it.\"\n---\n" +
            steps.mapIndexed { i, step -> "${i + 1}. $step" }.joinToString("\n") + "\n"
        return json.writeValueAsString(mapOf("name" to name, "text" to text))
    }

    // ---------- reading the request ----------

    /** The text of the fenced data blocks of [message]. */
    private fun fenced(message: String): String =
        FENCE.findAll(message).joinToString("\n") { it.groupValues[1] }

    /** The fact rows of [data]; a value is told with the column names its section's header gives. */
    private fun rowsOf(data: String): List<Row> {
        var columns = emptyList<String>()
        return data.lines().mapNotNull { line ->
            val match = ROW.matchEntire(line)
            // A section's header names its columns; any other line between rows ends the section.
            if (match == null) {
                if (line.isNotBlank()) columns = COLUMNS.find(line)?.groupValues?.get(1)?.split(" | ")?.drop(2).orEmpty()
                return@mapNotNull null
            }
            val fields = match.groupValues[2].split(" | ").map { it.trim() }
            val values = fields.drop(1)
            val value = if (values.size == columns.size && values.size > 1) {
                values.zip(columns).joinToString("; ") { (value, column) -> "$column: $value" }
            } else {
                values.joinToString("; ")
            }
            Row(match.groupValues[1], fields.first(), value)
        }
    }

    /** Who the facts are about, from their first line. */
    private fun subjectOf(data: String): String {
        val first = data.lineSequence().firstOrNull().orEmpty()
        return when {
            first.startsWith("Author: ") -> "${first.removePrefix("Author: ").substringBefore(" (")}'s work"
            first.startsWith("Coding agents") -> "The agents' work"
            else -> "The work"
        }
    }

    private fun field(card: String, prefix: String): String? =
        card.lines().firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)?.trim()

    /** Matches an id of these rows written as a word. */
    private fun idPattern(rows: List<Row>): Regex {
        val letters = rows.map { it.letter }.distinct().joinToString("").ifEmpty { "M" }
        return Regex("\\b[$letters]\\d{1,2}\\b")
    }

    /** Numbers the way the app reads them: digit runs joined by '.' or ',', without the ','. */
    private fun numbersIn(text: String): Set<String> =
        NUMBER.findAll(text).mapTo(HashSet()) { it.value.replace(",", "") }

    /** [text] with every number of 10 or more that is not among [known] said as "several". */
    private fun scrub(text: String, known: Set<String>): String = NUMBER.replace(text) { match ->
        val number = match.value.replace(",", "")
        if (number in known || (number.toIntOrNull() ?: 10) < 10) match.value else "several"
    }

    private fun wordsOf(text: String): List<String> =
        text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 && it !in STOP_WORDS }

    private fun error(message: String) = mapOf("error" to mapOf("message" to message, "type" to "invalid_request_error"))

    private fun answer(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = json.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        private val FENCE = Regex("<data source=\"[^\"]*\">\\n(.*?)\\n</data>", RegexOption.DOT_MATCHES_ALL)
        private val ROW = Regex("([A-Z]\\d+) \\| (.+)")
        private val COLUMNS = Regex("\\((id \\| .*)\\)$")
        private val NUMBER = Regex("\\d+(?:[.,]\\d+)*")
        private val FOCUS = Regex("in their words: (.*)")
        private val QUESTION = Regex("about the work of the author in the facts below: (.*)")
        private val LISTED = Regex("^([0-9a-f]{6,40}) \\| [^|]+ \\| ([^|]*) \\|")
        private val FILE_ROW = Regex(" \\| \\w+ \\| \\d+ added, \\d+ removed")
        private val OPEN_AT_LEAST = Regex("open at least (\\d+)")
        private val CITES = Regex("cites \"([^\"]+)\"")
        private val QUOTES = Regex("quotes (.*), which is in nothing")
        private val CALLED = Regex("^Called (\\S+) (.*)$", RegexOption.MULTILINE)
        private val RESULT = Regex("^Result of (\\S+): (.*)$", RegexOption.MULTILINE)
        private val TURN = Regex("T\\d+")
        private val ANSWERED = Regex("The person answered \"(.*)\" (\\d+) times\\.")
        private val CORRECTING = Regex(
            "^no\\b|\\b(wrong|undo|revert|instead|don't|do not|didn't ask|not what|redo|put it back|stop|shouldn't|should not|that's not)\\b",
        )
        private val KINDS = mapOf(
            'M' to "pattern", 'A' to "focus", 'K' to "pattern", 'F' to "risk", 'P' to "suggestion",
            'E' to "risk", 'C' to "risk", 'T' to "pattern", 'B' to "focus",
        )
        private val STOP_WORDS = setOf("what", "which", "when", "where", "does", "did", "have", "their", "they", "them",
            "this", "that", "with", "about", "from", "most", "much", "many", "some", "work", "author")
    }
}

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toInt() } ?: 0
    val standIn = ChatStandIn(port)
    println("Chat stand-in at ${standIn.url} (set DASHBOARD_AI_URL to it, and DASHBOARD_AI_MODEL to any name)")
}
