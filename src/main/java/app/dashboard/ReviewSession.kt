/*
 * Runs one agent session in which a model reviews one author's Git history and code and must hand
 * in a structured review through the submit_review tool. review() builds the opening message from
 * the instruction and the author's facts, records that text as a note, and runs an AgentSession
 * with fact, query and submit tools, while its step listener copies non-submit tool results into
 * toolLog. Each submit_review call goes to check(), which validates dimensions, findings and level
 * against fixed lists, length caps, a number check and evidence lookups, collecting every problem
 * in one list. It either throws ReviewRejectedException carrying those problems or stores a
 * ReviewResult in result, which review() returns when the session ends.
 */
package app.dashboard

import com.altatix.ai.ModelJson
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionStep
import com.altatix.client.response.dashboard.ReviewDimension
import com.altatix.client.response.dashboard.ReviewFinding
import com.altatix.client.response.dashboard.ReviewLevel
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope
import tools.jackson.databind.JsonNode

/**
 * The model's review of one person: how they work in this codebase, read from what
 * they did (their history) and from the code (how they did it). The model works as a
 * coding agent does: it reads the facts and the code, and keeps a review in which every
 * point cites what it rests on.
 */
class ReviewSession(
    private val model: AiHandle,
    private val compactModel: AiHandle,
    private val facts: AuthorReview,
    private val stepHandler: suspend (SessionStep) -> Unit
) {

    /**
     * The review as kept by check(): trace is a copy of toolLog at that moment, commitsRead is
     * facts.countCommits() at that moment, and headline and level are null when absent or when
     * they failed their checks.
     */
    class ReviewResult(
        val headline: String?,
        val dimensions: List<ReviewDimension>,
        val limits: List<String>,
        val trace: List<String>,
        val commitsRead: Int,
        /** The rung on the ladder the history is consistent with, with the reasoning. */
        val level: ReviewLevel?
    )

    /**
     * Null until check() keeps a submission; a later kept submission replaces it. The stuck
     * continuation in review() reads it to decide whether to nudge the model.
     */
    private val result = AtomicReference<ReviewResult?>(null)
    /**
     * Incremented only when a submission has problems, because the && in check() short-circuits,
     * so it counts flawed submissions rather than all of them.
     */
    private val submitCount = AtomicInteger()
    /**
     * This is filled from stepListener and read in check() when a review is kept.
     */
    private val toolLog = CopyOnWriteArrayList<String>()

    /**
     * Returns null when the session ends without check() ever keeping a review.
     */
    suspend fun review(instruction: String?): ReviewResult? = coroutineScope {
        val userMessage = buildUserMessage(instruction)
        val factsText = describeFacts()
        /**
         * Recording the opening text as a note puts its numbers into facts.notes, which check()
         * treats as the numbers the model was given.
         */
        facts.addNote("$userMessage\n\n$factsText")
        val initialMessage = "$userMessage\n\n" + FactFormatter.format(factsText, "commits")
        val session = AgentSession(
            modelHandle = model,
            contextId = "dashboard-review",
            systemPrompt = PROMPT,
            tools = FactsBuilder.tools(facts) + facts.buildTools() +
                AuthorReports.buildQueries(facts) +
                buildSubmitTool(),
            skills = facts.skills,
            budget = BUDGET,
            compactModel = compactModel,
            stepListener = { step ->
                if (step.kind == "result" && step.tool != "submit_review") {
                    // Only result steps of tools other than submit_review are logged, as "tool:
                    // detail"; a result with a null detail is skipped, but every step is still
                    // forwarded to stepHandler.
                    step.detail?.let { toolLog.add("${step.tool}: $it") }
                }
                stepHandler(step)
            },
            requireFinalTool = true
        )
        /**
         * The continuation text is offered only while no review has been kept; returning null once
         * result is set means the session gets no further nudge from here.
         */
        session.run(
            initialMessage,
            stuckContinuation = { if (result.get() == null) "Submit the review with submit_review first." else null }
        )
        result.get()
    }

    /**
     * A null instruction leaves out the middle line; an empty instruction still adds it, with
     * nothing after the colon.
     */
    private fun buildUserMessage(instruction: String?): String = buildString {
        append("Review the work of the person in the facts below, in this range of commits.").append('\n')
        if (instruction != null) {
            append("The person asking wants the review to look at this in particular, in their words: $instruction").append('\n')
        }
        append("The facts follow, as data.")
    }

    /**
     * The author report is appended only when non-empty, and trimEnd removes the trailing newline
     * either branch leaves behind.
     */
    private fun describeFacts(): String = buildString {
        val author = facts.author
        append(facts.buildFacts(author).text).append('\n')
        val authorReport = facts.authorReport(author)
        if (authorReport.isNotEmpty()) append('\n').append(authorReport).append('\n')
    }.trimEnd()

    /**
     * The schema describes what the model must send; the handler runs check(args), whose returned
     * string is the tool's answer on success and whose thrown exception carries the problems on
     * failure.
     */
    private fun buildSubmitTool(): ToolSpec = ToolSpec(
        name = "submit_review",
        description = "Submit the review. It is checked: every finding must cite what it rests on, by references you were given, and a finding that fails is told back to you. " +
            "Call it alone, once you have read what you need.",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("headline", "One sentence: the shape of this person's work in this range.")
            .addProperty(
                "dimensions",
                JsonArraySchema.builder()
                    .description("One entry per dimension you can speak to: ${DIMENSIONS.keys.joinToString()}.")
                    .items(
                        JsonObjectSchema.builder()
                            .addStringProperty("id", "One of: ${DIMENSIONS.keys.joinToString()}.")
                            .addStringProperty("level", "A few words placing it, when you can; leave out when you cannot.")
                            .addStringProperty("summary", "One or two sentences.")
                            .addProperty(
                                "findings",
                                JsonArraySchema.builder()
                                    .items(
                                        JsonObjectSchema.builder()
                                            .addStringProperty("claim", "One point, in a sentence or two.")
                                            .addStringProperty(
                                                "basis",
                                                "measured (counted from Git), read (seen in code you opened) or inferred (a judgement drawn from those)."
                                            )
                                            .addProperty(
                                                "evidence",
                                                JsonArraySchema.builder()
                                                    .description(
                                                        "References: a fact id (M1, R2, S3, A1, F2, P1), " +
                                                            "commit:<sha>, file:<path> or file:<path>:<line>, " +
                                                            "area:<module>, person:<name>."
                                                    )
                                                    .items(JsonStringSchema.builder().build())
                                                    .build()
                                            )
                                            .required("claim", "basis", "evidence")
                                            .build()
                                    )
                                    .build()
                            )
                            .required("id", "summary", "findings")
                            .build()
                    )
                    .build()
            )
            .addProperty(
                "level",
                JsonObjectSchema.builder()
                    .description(
                        "The ladder rung this history is consistent with; read the leveling skill first. " +
                            "Leave out when there is too little to place them."
                    )
                    .addStringProperty("title", "One of: ${LADDER.joinToString()}.")
                    .addStringProperty("confidence", "low, medium or high.")
                    .addStringProperty("summary", "Why this rung and not the ones beside it, in two or three sentences.")
                    .addProperty(
                        "evidence",
                        JsonArraySchema.builder()
                            .description("References, as for a finding.")
                            .items(JsonStringSchema.builder().build())
                            .build()
                    )
                    .required("title", "confidence", "summary", "evidence")
                    .build()
            )
            .addProperty(
                "limits",
                JsonArraySchema.builder()
                    .description("What could not be judged from Git, each in a sentence.")
                    .items(JsonStringSchema.builder().build())
                    .build()
            )
            .required("dimensions", "limits")
            .build(),
        isFinal = true
    ) { args -> check(args) }

    /** Check the model's review and name every problem back to it, or keep it. */
    private fun check(args: JsonNode): String {
        // One shared list: the local helpers, parseFinding and parseLevel all append to it, so a
        // single rejection names every problem found in the submission.
        val problems = mutableListOf<String>()
        // Every number token found in any note, gathered once per submission and used by numbers()
        // as the set of allowed numbers.
        val noted = TextInsight.numbersIn(facts.notes.joinToString("\n"))

        fun numbers(source: String, text: String): Boolean {
            // A token that parses as an Int below 10 is let through; any other token, including
            // one that does not parse as an Int (toIntOrNull gives null, treated as 10), must
            // appear in noted. For example "3" passes unchecked, while "12" passes only if some
            // note contains 12.
            val novel = TextInsight.numbersIn(text).filter { it !in noted && (it.toIntOrNull() ?: 10) >= 10 }
            if (novel.isNotEmpty()) problems.add(
                "$source quotes ${novel.joinToString()}, which is in nothing you were given: " +
                    "use only numbers you read, as written."
            )
            // True means no unnoted number was found; callers drop the checked text when false.
            return novel.isEmpty()
        }

        fun fits(source: String, text: String, max: Int): Boolean {
            // Adds a problem naming the actual and allowed length; the boolean result lets callers
            // chain it with numbers().
            if (text.length > max) problems.add("$source is ${text.length} characters; say it in at most $max.")
            return text.length <= max
        }

        // Each entry is validated on its own and dropped on its first failure; distinctBy then
        // keeps the first surviving entry per id, so a duplicate still reports its own problems
        // before it is discarded.
        val dimensions = ModelJson.array(args, "dimensions").mapNotNull { entry ->
            val id = ModelJson.text(entry, "id")?.trim()?.lowercase()
            // A missing id and an unknown id both land here; when the id is missing the message
            // shows the text null.
            val name = id?.let { DIMENSIONS[it] } ?: run {
                problems.add("There is no dimension \"$id\": use ${DIMENSIONS.keys.joinToString()}.")
                return@mapNotNull null
            }
            val summary = ModelJson.text(entry, "summary")?.trim().orEmpty()
            if (summary.isEmpty()) {
                problems.add("$name has no summary."); return@mapNotNull null
            }
            // Because || short-circuits, an over-long summary is reported only for its length, and
            // its numbers are checked on a later submission.
            if (!fits("The summary of $name", summary, 700) || !numbers("The summary of $name", summary)) return@mapNotNull null
            // A bad level adds a problem but only the level is dropped; the dimension itself can
            // still stand.
            val level = ModelJson.text(entry, "level")?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { if (fits("The level of $name", it, 80) && numbers("The level of $name", it)) it else null }
            // Findings are numbered from 1 in messages, so "Finding 2 of Design" is the second
            // element of the array.
            val findings = ModelJson.array(entry, "findings").mapIndexedNotNull { i, finding ->
                parseFinding(name, i + 1, finding, problems, ::numbers, ::fits)
            }
            // A dimension whose findings all failed is dropped, so every kept dimension has at
            // least one finding with resolved evidence.
            if (findings.isEmpty()) {
                problems.add("$name has no finding that stands: give it one with evidence, or leave the dimension out.")
                return@mapNotNull null
            }
            // id is non-null here because name came from DIMENSIONS[id], which only runs when id
            // is non-null.
            ReviewDimension(id = id!!, title = name, level = level, summary = summary, findings = findings)
        }.distinctBy { it.id }

        // The headline is optional: missing or blank gives null without a problem, while a failing
        // headline gives null and adds a problem.
        val headline = ModelJson.text(args, "headline")?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { if (fits("The headline", it, 700) && numbers("The headline", it)) it else null }
        // Each limit is checked separately, so one over-long limit is dropped while the rest are
        // kept.
        val limits = ModelJson.stringArray(args, "limits")
            .filter { fits("A limit", it, 700) && numbers("A limit", it) }
        // A level that is absent or not a JSON object is ignored without a problem; only an object
        // reaches parseLevel.
        val level = args.get("level")?.takeIf { it.isObject }?.let { parseLevel(it, problems, ::numbers, ::fits) }

        // Counted after duplicates are removed, so two entries with the same id count once.
        if (dimensions.size < 3) problems.add(
            "A review speaks to at least 3 dimensions; ${dimensions.size} stand."
        )
        // A review reads code: at least four of their commits must have been opened,
        // or all of them when they have fewer.
        val available = facts.history.commitsByKey[facts.author.id].orEmpty()
        // Caps the required reading at the author's commit count: 10 available gives 4, 2
        // available gives 2, and none gives 0, which can never fail.
        val wanted = minOf(4, available.size)
        // countCommits() is compared against wanted; the message tells the model which commits to
        // open and which tool to use.
        if (facts.countCommits() < wanted) problems.add(
            "You opened ${facts.countCommits()} of their commits; a review reads code. " +
                "Read the reading-code skill and open at least $wanted of their commits with commit_diff " +
                "(their largest, their most rewritten, a recent and an early one), " +
                "then submit again with what you read."
        )
        // Refuse the first two submissions with problems; after that, refuse only
        // while fewer than 3 dimensions stand.
        if (problems.isNotEmpty() && (submitCount.incrementAndGet() <= 2 || dimensions.size < 3)) {
            // The problems go into the exception message, one per line, each prefixed with a dash.
            throw ReviewRejectedException(
                "the review was not kept. Correct these and submit again:\n" + problems.joinToString("\n") { "- $it" }
            )
        }
        // toolLog is copied here, so the trace holds the tool results seen up to the kept
        // submission. commitsRead holds countCommits() at this moment.
        result.set(ReviewResult(headline, dimensions, limits, toolLog.toList(), facts.countCommits(), level))
        // Total findings across the kept dimensions, reported in the success string together with
        // the level title when there is one.
        val n = dimensions.sumOf { it.findings.size }
        return "Review kept: ${dimensions.size} dimensions, $n findings" +
            level?.let { ", level ${it.title}" }.orEmpty() + "."
    }

    /** The rung on the ladder: one that stands, or none. */
    private fun parseLevel(
        node: JsonNode,
        problems: MutableList<String>,
        numbers: (String, String) -> Boolean,
        fits: (String, String, Int) -> Boolean
    ): ReviewLevel? {
        // The title is matched case-insensitively, and rung keeps the ladder's own spelling, so
        // "senior software engineer" is stored as "Senior Software Engineer".
        val title = ModelJson.text(node, "title")?.trim().orEmpty()
        val rung = LADDER.firstOrNull { it.equals(title, ignoreCase = true) } ?: run {
            problems.add("The level \"$title\" is not on the ladder: use ${LADDER.joinToString()}, or leave the level out.")
            return null
        }
        // A missing confidence becomes null, which is not in CONFIDENCES, so the message shows
        // null.
        val confidence = ModelJson.text(node, "confidence")?.trim()?.lowercase()
        if (confidence !in CONFIDENCES) {
            problems.add("The level's confidence is \"$confidence\": use low, medium or high.")
            return null
        }
        val summary = ModelJson.text(node, "summary")?.trim().orEmpty()
        if (summary.isEmpty()) {
            problems.add("The level has no summary: say why this rung."); return null
        }
        // Length is checked first, and numbers only when the length fits, as in the dimension
        // summary.
        if (!fits("The level's summary", summary, 700) || !numbers("The level's summary", summary)) return null
        // findEvidence returns a pair or null; the second element is what is stored, and each
        // unresolved reference adds its own problem without dropping the others.
        val evidence = ModelJson.stringArray(node, "evidence").mapNotNull { ref ->
            facts.findEvidence(ref)
                ?: run { problems.add("The level cites \"$ref\", which no tool returned."); null }
        }
        // The level is dropped only when none of its references resolved.
        if (evidence.isEmpty()) {
            problems.add("The level cites nothing that stands: place them from commits and facts you were given, or leave the level out.")
            return null
        }
        // confidence is non-null here since it passed the CONFIDENCES check; evidence is
        // de-duplicated and then cut to its first six entries.
        return ReviewLevel(title = rung, confidence = confidence!!, summary = summary, evidence = evidence.map { it.second }.distinct().take(6))
    }

    private fun parseFinding(
        dimension: String,
        index: Int,
        node: JsonNode,
        problems: MutableList<String>,
        numbers: (String, String) -> Boolean,
        fits: (String, String, Int) -> Boolean
    ): ReviewFinding? {
        // Prefix for every message about this finding, built from its 1-based index and the
        // dimension's title.
        val where = "Finding $index of $dimension"
        // Checks run in order (claim, basis, length, numbers, evidence, opened code), and the
        // first failure returns null, so one finding reports at most one problem per submission.
        val claim = ModelJson.text(node, "claim")?.trim().orEmpty()
        if (claim.isEmpty()) {
            problems.add("$where has no claim.")
            return null
        }
        val basis = ModelJson.text(node, "basis")?.trim()?.lowercase()
        if (basis !in BASES) {
            problems.add("$where has basis \"$basis\": use measured, read or inferred.")
            return null
        }
        if (!fits(where, claim, 500) || !numbers(where, claim)) return null
        // Each unresolved reference adds a problem, yet the finding can still stand if at least
        // one reference resolves.
        val evidence = ModelJson.stringArray(node, "evidence").mapNotNull { ref ->
            facts.findEvidence(ref) ?: run {
                problems.add(
                    "$where cites \"$ref\", which no tool returned: cite a fact id, or " +
                        "commit:<sha>, file:<path>, area:<module>, person:<name> as you were given them."
                )
                null
            }
        }
        if (evidence.isEmpty()) {
            problems.add("$where cites nothing that stands: every point needs a commit, a file or a fact.")
            return null
        }
        // A finding on what we read rests on what we read: it must cite something we
        // opened, so a "read" cannot be asserted without looking.
        if (basis == "read" && evidence.none { it.first in facts.touched }) {
            // The first element of each evidence pair is looked up in facts.touched; if none of
            // them is there, the finding is dropped rather than turned into an inferred one.
            problems.add(
                "$where says it was read in code but cites no commit or file you opened: " +
                    "open one with commit_diff or file_at and cite it, or call the finding inferred."
            )
            return null
        }
        // basis is non-null here since it passed the BASES check; evidence keeps at most six
        // distinct references, in cited order.
        return ReviewFinding(
            claim = claim,
            basis = basis!!,
            evidence = evidence.map { it.second }.distinct().take(6)
        )
    }

    /**
     * Fixed vocabularies shared by the submit schema, check() and the prompt, so a change to one
     * list changes both what the model is told and what is accepted.
     */
    companion object {
        // The dimensions a review may speak to, by id, in the order a review reads.
        private val DIMENSIONS = linkedMapOf(
            "strengths" to "Strengths",
            "design" to "Design",
            "maturity" to "Maturity",
            "reliability" to "Reliability",
            "ownership" to "Ownership",
            "style" to "Style and preferences",
            "consistency" to "Consistency",
            "rhythm" to "Working rhythm",
            "team" to "Team",
            "ai" to "AI use"
        )

        // The bases a finding may rest on.
        private val BASES = setOf("measured", "read", "inferred")

        // The engineering ladder, lowest rung first.
        private val LADDER = listOf(
            "Software Engineer I",
            "Software Engineer II",
            "Senior Software Engineer",
            "Staff Software Engineer",
            "Principal Software Engineer"
        )

        /**
         * Compared against the lowercased confidence, so "High" is accepted.
         */
        private val CONFIDENCES = setOf("low", "medium", "high")

        /**
         * Passed unchanged to every AgentSession this class creates.
         */
        private val BUDGET = SessionBudget(40, 40, 600_000L, 30_000L, 12)

        /**
         * Companion properties initialize in declaration order, so LADDER must stay above PROMPT
         * for its interpolation to see the list.
         */
        private val PROMPT = """
          You review one person's work in a codebase from its Git history and its code, for someone who leads or works with them.
          You are asked to assess: what they are good at, their design level, their maturity as an engineer, bugs and rework,
          the areas they own, their style and preferences, how consistent they are over time, whether the hours they commit at
          show in the work, what they do for the team, how they use AI assistance, and the rung of an engineering ladder
          (${LADDER.joinToString()}) their history is consistent with. You assess, and you prove: a review nobody can check is
          worth nothing.

          How to work:
          1. You are given their facts: totals, areas, files, people (ids M, A, K, F, P), what became of their lines (R) and their
             scores (S), each computed from Git by the app. Start there.
          2. Read the skills for what you assess (design and style need reading-code; rework and bugs, AI use, consistency,
             working hours, team and leveling each have one). A skill tells you how to judge and unlocks the tools to do it. Read all you need in one call.
          3. Read their code, as a coding agent would. Open real commits with commit_diff, several of them, and read the files
             they wrote in full with file_at (at the commit, or today): nothing about design or style can be said from counts.
             Search the folder with glob and grep, and read files with read_file, to see
             the structure around what they changed, the patterns of the codebase they follow or break, and the tests beside
             it. Call reads together when they do not depend on each other.
          4. Place them on the ladder last, from what you found (the leveling skill says how, and when not to).
          5. Submit with submit_review. It is checked, and what fails comes back to you to correct.

          What a finding is:
          - One point, with its basis: measured (a number the app counted: cite the fact ids and commits), read (something you saw
            in code you opened: cite those commits as commit:<sha> and files as file:<path>:<line>), or inferred (a judgement you
            draw from those: say it as a judgement and cite what it is drawn from). A file you read with read_file or file_at counts as
            opened. Levels and maturity are inferred; say so.
          - Every finding cites at least one thing you were really given. Prefer commits: they are what a reader will open.
          - Use only numbers you were given, written as they are. Never write a fact's id in a claim; ids go in evidence.
          - Be specific and fair: name the commit and what it shows. One commit is an incident; a habit needs several.
            Weak evidence (few commits, few lines) is said to be weak. Strengths are found with the same care as faults.
          - Say "they". Describe the work; do not guess at character, effort, hours or motives.

          What you cannot know, you say in limits: why a change was made, what review or pairing shaped it, work outside this
          range or this repository, and any AI use that left no mark in a commit. Leave out a dimension you cannot speak to
          rather than fill it.
        """.trimIndent()
    }
}
