/*
 * Holds the state of one author review and the tools a chat model calls while writing it. Wrapped
 * tool runs append their output to toolOutputs and record the paths they list. The note methods
 * and the two own tools fill the shared maps evidence, insights and touched, and attachments add
 * text to notes. findEvidence can resolve a cited id only once something has stored its entry.
 * baseTools and buildTools hand out the tools, and every failure that is not already a rejection
 * reaches the model as a ReviewRejectedException with readable text.
 */
package app.dashboard

import com.altatix.ai.session.FileTools
import com.altatix.ai.session.SessionSkill
import com.altatix.client.request.ChatAbout
import com.altatix.client.response.dashboard.InsightEvidence
import com.altatix.client.response.dashboard.Person
import com.altatix.client.response.dashboard.ReviewEvidence
import com.altatix.codemap.CodeMap
import com.altatix.git.GitRemoval
import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitFileChange
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The state of one author review: the evidence it has recorded, the files and
 * commits its tools have read, and the tools themselves.
 * Every tool output is kept in [toolOutputs], and the file paths a tool lists are
 * recorded with [recordPath].
 */
class AuthorReview(
    val history: CodebaseHistory,
    val codeMap: CodeMap,
    val author: Person,
    val rework: ReworkAnalyzer?,
    val removals: Map<String, List<GitRemoval>?>,
    private val scores: AuthorDashboard?,
    val fileReader: suspend (String?, String) -> String?,
    private val pathLister: suspend () -> List<String>,
    private val textReader: suspend (String) -> String?,
    private val listingTruncated: suspend () -> Boolean,
) {
    /**
     * Built once from the code map. It gives the module of a path and the title of an area, which
     * the area branches below use for matching and labelling.
     */
    val pathNames = CodeMapLookup.obtain(codeMap)

    /**
     * Grows by one entry for each wrapped tool run, in call order, and nothing in this class
     * clears it.
     */
    val toolOutputs: MutableList<String> = mutableListOf()

    /**
     * The LinkedHashSet keeps each path at the position where it was first recorded and drops
     * repeats, so listed returns paths in discovery order without duplicates.
     */
    private val recordedPaths = LinkedHashSet<String>()

    fun recordPath(path: String) {
        recordedPaths.add(path)
    }

    /**
     * toList returns a new list, so later recordPath calls do not change a list that was already
     * handed out.
     */
    internal suspend fun listed(): List<String> = recordedPaths.toList()

    /**
     * Runs [tool] and keeps its output. Except for `read_file`, every line after the first names a
     * file: for `grep` the path is taken from the match, otherwise it is the text before " (".
     */
    fun trackedTool(tool: ToolSpec): suspend (JsonNode) -> String = { node ->
        val output = tool.handler(node)
        toolOutputs += output
        if (tool.name != "read_file") {
            // The first line of a tool's output is taken as a header and skipped; each later line
            // is tried as a path.
            for (line in output.lineSequence().drop(1)) {
                // For grep, the path is group 1 of grepLine; a line that does not match gives null
                // and records nothing.
                val path = if (tool.name == "grep") {
                    grepLine.find(line)?.groupValues?.get(1)
                } else {
                    // Other tools are read up to " (", so "src/A.kt (12 lines)" gives "src/A.kt".
                    // The text is dropped when it is empty or contains a space, which keeps lines
                    // of prose from being recorded as paths.
                    line.substringBefore(" (").trim().takeIf { it.isNotEmpty() && ' ' !in it }
                }
                path?.let { recordPath(it) }
            }
        }
        output
    }

    /** Runs [handler] and keeps its output. */
    fun tracked(handler: suspend (JsonNode) -> String): suspend (JsonNode) -> String = { node ->
        handler(node).also { toolOutputs += it }
    }

    /** Commit count per author key, largest first. */
    fun commitCountsByAuthor(commits: Iterable<GitCommit>): List<Map.Entry<String, Int>> =
        commits.groupingBy { history.resolver.keyOf(it) }
            .eachCount()
            .entries
            .sortedByDescending { it.value }

    /** File changes ordered by changed lines (added + removed), largest first. */
    fun largestChanges(changes: Iterable<GitFileChange>): List<GitFileChange> =
        changes.sortedByDescending { it.added + it.removed }

    /** Insights recorded in this review, by label and, for files, also by path. */
    val insights = ConcurrentHashMap<String, InsightEvidence>()

    /**
     * Evidence the report can cite, by id: metrics and scores (R1, S1), and
     * commits, files, people and areas by their kind and name.
     */
    val evidence = ConcurrentHashMap<String, ReviewEvidence>()

    /** The commits and files the tools have read in this run, as `commit:sha` and `file:path`. */
    val touched: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Notes added to the conversation, such as the text of attached items. */
    val notes = CopyOnWriteArrayList<String>()

    /** The skills of the author review. */
    val skills: List<SessionSkill> get() = Companion.skills

    /** How many commits the tools have read in this run. */
    fun countCommits(): Int = touched.count { it.startsWith("commit:") }

    /** Adds a note to the conversation's notes. */
    fun addNote(note: String) { notes.add(note) }

    /**
     * Only null means the lister has not run yet, so an empty listing also counts as loaded.
     * Setting the field back to null makes the next loadPaths call run pathLister again.
     */
    @JvmField
    var cachedPaths: List<String>? = null

    /** The listed paths, loaded once when something first asks for them. */
    suspend fun loadPaths(): List<String> =
        cachedPaths ?: pathLister().also { cachedPaths = it }

    /**
     * Builds the facts of [person] and records their insights; the facts are
     * also kept as citable evidence when [person] is the review's own author.
     */
    fun buildFacts(person: Person): Summary {
        // Every builder below reads this same per-person view of the history.
        val context = AuthorHistory(history, person)
        // The last argument is the count of all persons in the history, passed next to this
        // person's own figures.
        val summary = Summary.build(
            AuthorSummaryBuilder.buildSummary(context),
            AuthorRhythmBuilder.buildRhythm(context),
            AuthorFootprints.authorFootprint(context, codeMap),
            AuthorWorkBuilder.buildAuthorWork(context, codeMap),
            AuthorImpactBuilder.buildImpact(context, codeMap),
            CollaboratorAnalyzer.findCollaborators(context, codeMap),
            history.persons.size,
        )
        // Every fact becomes an insight, but only the review author's facts are written into
        // evidence, so another person's facts never replace the author's citable ids.
        summary.facts.forEach { (id, insight) ->
            if (person.id == author.id) putEvidence(id, insight)
            addInsight(insight)
        }
        return summary
    }

    /** Everything measured of one author, as lines the report can cite by id. */
    fun authorReport(person: Person): String {
        // Without a rework analyzer the whole report is empty, and no R or S evidence is written
        // even when scores exist.
        val analyzer = rework ?: return ""
        val context = AuthorHistory(history, person)
        val result = analyzer.buildAuthorResponse(context)
        val out = ArrayList<String>()
        // The counter restarts on every call. A second report, for the author or for another
        // person, therefore writes over the same R ids in evidence.
        var n = 0
        fun metric(label: String, value: String) {
            // The prefix increment gives the first metric R1; the eight metrics below take R1 to
            // R8 in the order they are written.
            val id = "R${++n}"
            // Stores the label and value under the id, so a cited R id can be shown later through
            // findEvidence.
            evidence[id] = ReviewEvidence("metric", label, value = value)
            out.add("$id | $label | $value")
        }

        // The header lines get no id and no evidence entry.
        out.add("Rework (lines they wrote in the range, and what became of them in it)")
        metric("Written", "${result.written} lines")
        metric("Rewritten", "${result.reworked} of them (${result.reworkedShare}%); everyone: ${result.teamReworkedShare}%")
        metric("By whom", "${result.bySelf} by themselves, ${result.byOthers} by others")
        metric("How soon", "${result.within7} within 7 days, ${result.within30} within 30 days")
        metric(
            "Fixes", "${result.fixed} of their lines were later changed by commits labelled as fixes; " +
                "${result.fixCommits} of their commits are fixes; ${result.reverted} were reverted"
        )
        metric("For others", "they rewrote ${result.reworksOthers} lines of other people, ${result.fixesOthers} of them in fixes")
        // With no AI commits the value is one cautionary sentence. Otherwise the share is followed
        // by the rework and test comparisons, each only when the analyzer gave that share, and the
        // figure for the other commits falls back to 0.
        metric(
            "AI-assisted",
            if (result.aiCommits == 0) "no commit of theirs says an assistant helped write it " +
                "(which does not say none did)"
            else
                "${result.aiCommits} of their ${context.commits.size} commits (${result.aiShare}%) say an assistant " +
                    "helped: ${result.aiTools.joinToString()}" +
                    (result.aiReworkedShare?.let {
                        "; $it% of those commits' lines were rewritten, against " +
                            "${result.otherReworkedShare ?: 0}% of their other commits'"
                    } ?: "") +
                    (result.aiWithTests?.let {
                        "; $it% of those that change code change a test, against " +
                            "${result.otherWithTests ?: 0}% of the others"
                    } ?: "")
        )
        metric("Tracing", "${result.traced} commits of the range were traced, ${result.skipped} bulk commits were not")

        // The scores block appears only when a dashboard was given and it returns a response for
        // this person.
        scores?.buildResponse(context)?.let { response ->
            out.add("")
            out.add("Scores (1 to 100, computed by formula; id | score | value | its inputs)")
            // With no scores, the response's note, or an empty line, stands in their place.
            if (response.scores.isEmpty()) out.add(response.note ?: "")
            // S ids count from S1 in the response's order and, like the R ids, are reassigned on
            // each call.
            response.scores.forEachIndexed { index, score ->
                val id = "S${index + 1}"
                // A score without a number is still listed and citable, with the value "not
                // scored".
                val value = score.score?.let { "$it of 100" } ?: "not scored"
                evidence[id] = ReviewEvidence("metric", score.title, value = value)
                out.add("$id | ${score.title} | $value" +
                    (score.team?.let { " (the team's median: $it)" } ?: "") +
                    " | ${score.why}")
            }
            // The overall line has no id, so it cannot be cited.
            response.overall?.let { out.add("Overall: $it of 100, the mean of the scores given.") }
        }
        return out.joinToString("\n")
    }

    /**
     * Unlike the note methods below, which use putIfAbsent, this replaces whatever evidence is
     * already stored under the id.
     */
    fun putEvidence(id: String, insight: InsightEvidence) {
        evidence[id] = ReviewEvidence(insight.kind, insight.label, insight.path, value = insight.value)
    }

    /** Records an insight by its label, and a file's also by its path; metrics are skipped. */
    fun addInsight(insight: InsightEvidence) {
        // Metrics become citable evidence only, never insights.
        if (insight.kind == "metric") return
        // putIfAbsent keeps the first insight under a label, so a later one with the same label is
        // dropped, even one of another kind.
        insights.putIfAbsent(insight.label, insight)
        // A file is stored a second time under its path, so it can be found by either key; when
        // the path has no '/', both keys are the same.
        if (insight.kind == "file") insight.path?.let { insights.putIfAbsent(it, insight) }
    }

    /** Records a file as evidence the report can cite. */
    fun noteFile(path: String) {
        // The label is the part after the last '/', so "src/app/Main.kt" is labelled "Main.kt".
        addInsight(InsightEvidence("file", path.substringAfterLast('/'), path))
        // Keyed as file:path, which is the form findEvidence looks up for file ids.
        evidence.putIfAbsent("file:$path", ReviewEvidence("file", path.substringAfterLast('/'), path))
    }

    /** Records an area of the codebase as evidence the report can cite. */
    fun noteArea(area: String) {
        // An empty area string is stored with a null path rather than an empty one.
        addInsight(InsightEvidence("area", pathNames.titleOf(area), path = area.ifEmpty { null }))
        // The key uses the lowercased title, and findEvidence lowercases the cited name, so area
        // ids match regardless of case.
        evidence.putIfAbsent("area:${pathNames.titleOf(area).lowercase()}",
            ReviewEvidence("area", pathNames.titleOf(area), area.ifEmpty { null }))
    }

    /** Records a person as evidence the report can cite. */
    fun notePerson(person: String) {
        // The display name becomes the label and, lowercased, the key; the raw person key is kept
        // as the path.
        val name = history.resolver.displayName(person)
        addInsight(InsightEvidence("person", name, person))
        evidence.putIfAbsent("person:${name.lowercase()}", ReviewEvidence("person", name, person))
    }

    /** Records a commit as citable evidence and returns its short sha. */
    fun noteCommit(commit: GitCommit): String {
        // Keyed by the full sha, with the first parent kept alongside it; findEvidence matches
        // commit ids as a prefix of this key.
        evidence.putIfAbsent("commit:${commit.sha}",
            ReviewEvidence("commit", commit.subject, commit.sha, commit.parents.firstOrNull()))
        // Only the first 8 characters of the sha are shown in text.
        return commit.sha.take(8)
    }

    /**
     * Describes what the reader attached (at most eight distinct items), adds
     * that text to the notes and returns it.
     */
    fun describeAttachments(attached: List<ChatAbout>): String {
        // Repeats of the same kind and id are removed before the first eight are kept, so a
        // repeated item does not use up the limit. The kept items are separated by a blank line.
        val seen = attached.distinctBy { it.kind to it.id }.take(8).joinToString("\n\n") { about ->
            val id = about.id.trim()
            // The kind is matched trimmed and lowercased; an unknown kind yields a message instead
            // of failing.
            when (about.kind.trim().lowercase()) {
                "commit" -> {
                    // An id shorter than six characters matches nothing. A prefix shared by
                    // several commits also gives null through singleOrNull, and both cases end in
                    // the "no single commit" text.
                    val commit = history.commits
                        .filter { id.length >= 6 && it.sha.startsWith(id.lowercase()) }.singleOrNull()
                    commit?.let {
                        // Noting the commit first makes it citable before the text cites its short
                        // sha.
                        val ref = noteCommit(it)
                        val by = history.resolver.displayName(history.resolver.keyOf(it))
                        val date = history.toLocalDate(it.time)
                        // Files are ordered by added plus removed lines, and only the 40 largest
                        // are listed and noted as evidence.
                        val files = it.files.sortedByDescending { f -> f.added + f.removed }.take(40)
                            .joinToString("\n") { f ->
                                noteFile(f.pathNow)
                                "- ${f.path} | ${f.status} | ${f.added} added, ${f.removed} removed"
                            }
                        // With 55 files, the text ends by saying that 55 - 40 = 15 more are not
                        // listed.
                        val more = if (it.files.size > 40) "\n${it.files.size - 40} " +
                            "more files are not listed: commit_diff lists them all." else ""
                        "Attached commit $ref by $by on $date: ${it.subject} | ${it.added} added, ${it.removed} removed\n$files$more"
                    } ?: "Attached commit \"$id\": no single commit of this range."
                }
                "file" -> {
                    // A file counts as changed when the current path of any file in a commit
                    // equals the id exactly.
                    val commits = history.commits.filter { it.files.any { f -> f.pathNow == id } }
                    if (commits.isEmpty()) "Attached file \"$id\": nobody changed it in this range."
                    else {
                        noteFile(id)
                        // These are commit counts per author key, largest first. The date shown as
                        // the last change is that of the first matching commit in history.commits
                        // order.
                        val who = commits
                            .groupingBy { history.resolver.keyOf(it) }
                            .eachCount().entries.sortedByDescending { it.value }
                        "Attached file $id: ${commits.size} commits by ${who.size} people in this range, " +
                            "the last on ${history.toLocalDate(commits.first().time)}.\n" +
                            who.joinToString("\n") {
                                // Every listed person is noted, so each one becomes citable.
                                notePerson(it.key)
                                "- ${history.resolver.displayName(it.key)} | ${it.value} commits"
                            }
                    }
                }
                "area" -> {
                    // Slashes are trimmed at both ends, so "/src/app/" and "src/app" name the same
                    // area.
                    val area = id.trim('/')
                    // A commit belongs to the area when any of its files' current paths maps to
                    // that area through moduleOf.
                    val commits = history.commits
                        .filter { commit -> commit.files.any { pathNames.moduleOf(it.pathNow) == area } }
                    if (commits.isEmpty()) "Attached area \"$id\": nobody changed it in this range."
                    else {
                        noteArea(area)
                        // Unlike the file case, only the 20 busiest people are listed and noted,
                        // while the people count in the text still covers everyone.
                        val who = commits
                            .groupingBy { history.resolver.keyOf(it) }
                            .eachCount().entries.sortedByDescending { it.value }
                        "Attached area ${pathNames.titleOf(area)}: ${commits.size} commits by " +
                            "${who.size} people in this range.\n" +
                            who.take(20).joinToString("\n") {
                                notePerson(it.key)
                                "- ${history.resolver.displayName(it.key)} | ${it.value} commits"
                            }
                    }
                }
                "score" -> {
                    // The score is always built for the review's own author, and only when a
                    // dashboard exists.
                    val response = scores?.buildResponse(AuthorHistory(history, author))
                    // A score's id is compared with the lowercased attachment id.
                    val score = response?.scores?.firstOrNull { it.id == id.lowercase() }
                    // When the score is missing, the response's note, if any, is added in
                    // parentheses to explain why.
                    if (score == null) "Attached score \"$id\": not scored for ${author.name} in this range" +
                        "${response?.note?.let { " ($it)" } ?: ""}."
                    else buildString {
                        append("Attached score: ${score.title} of ${author.name}: ")
                        append(score.score?.let { "$it of 100" } ?: "not scored")
                        score.team?.let { append(" (the team's median: $it)") }
                        append(".\n")
                        append("How it is computed here: ${score.why}\n")
                        // The heading is written only when the score has evidence items to follow
                        // it.
                        if (score.evidence.isNotEmpty()) append("What the page shows for it:\n")
                        // How the page labels each item, so the reader can find it there.
                        score.evidence.forEach { item ->
                            val shown = when (item.kind) {
                                "commit" -> item.path?.let { sha ->
                                    history.commits.firstOrNull { it.sha == sha }
                                        ?.let { "commit ${noteCommit(it)}" }
                                }
                                "person" -> item.path?.let { notePerson(it); "person ${item.label}" }
                                "area" -> item.path?.let { noteArea(it); "area ${item.label}" } ?: "area ${item.label}"
                                "file" -> item.path?.let { noteFile(it); "file $it" }
                                else -> null
                            } ?: item.label
                            // Each item starts with how the page names it: a short sha, person,
                            // area or file. It falls back to the label for commits not in this
                            // range, items without a path and unknown kinds.
                            append("- $shown: ${item.label}${item.value?.let { " ($it)" } ?: ""}\n")
                        }
                    }.trimEnd()
                }
                else -> "Attached \"${about.kind}\" is not something this conversation knows."
            }
        }
        // Only non-empty text is added, so an empty attachment list leaves the notes unchanged.
        if (seen.isNotEmpty()) notes.add(seen)
        return seen
    }

    /**
     * Resolves a cited id (R1, S1, commit:sha, file:path or file:path:line,
     * person:name, area:name) to its evidence, or null when nothing matches.
     */
    fun findEvidence(raw: String): Pair<String, ReviewEvidence>? {
        val id = raw.trim()
        // R and S ids are tried uppercased first, so "r3" finds R3, and the uppercased key is
        // returned.
        evidence[id.uppercase()]?.let { return id.uppercase() to it }
        // Without a ':', both kind and value are empty, so a bare id that is not an R or S id
        // gives null.
        val kind = id.substringBefore(':', "").lowercase()
        val value = id.substringAfter(':', "").trim()
        if (value.isEmpty()) return null
        if (kind == "file") {
            val line = value.substringAfterLast(':', "").toIntOrNull()
            val path = if (line != null) value.substringBeforeLast(':') else value
            val found = evidence["file:$path"] ?: return null
            return "file:$path" to (if (line != null) found.copy(line = line) else found)
        }
        if (kind == "commit") {
            // The lowercased value is matched as a prefix of the commit:sha keys; when two noted
            // commits share the prefix, or none does, the result is null.
            val matches = evidence.filterKeys { it.startsWith("commit:${value.lowercase()}") }
            val only = matches.entries.singleOrNull() ?: return null
            return only.key to only.value
        }
        // Only person and area remain as kinds; any other kind gives null.
        if (kind != "person" && kind != "area") return null
        // Person and area keys are stored lowercased, so the cited name matches regardless of
        // case.
        return evidence["$kind:${value.lowercase()}"]?.let { "$kind:${value.lowercase()}" to it }
    }

    /** The author of this review, or another of this range, named by argument. */
    fun authorFrom(node: JsonNode): AuthorHistory {
        // Without an author argument, the review's own author is used.
        val named = ArgReader.optString(node, "author") ?: return AuthorHistory(history, author)
        // A person found by findPerson counts only with at least one commit. Otherwise a
        // case-insensitive name match over all persons is tried, and if neither works the call is
        // rejected with a pointer to the people tool.
        val person = history.findPerson(named)?.takeIf { it.commits > 0 }
            ?: history.persons.firstOrNull { it.name.equals(named, true) }
            ?: throw ReviewRejectedException("No one called $named committed in this range. " +
                "Find people with the people tool.")
        return AuthorHistory(history, person)
    }

    /** A commit of this range, named by its sha or a prefix of at least six characters. */
    fun commitFrom(node: JsonNode): GitCommit {
        // The sha is lowercased, so upper-case hex matches too.
        val ref = ArgReader.requireString(node, "sha").lowercase()
        if (ref.length < 6) throw ReviewRejectedException("Give at least 6 characters of the sha.")
        val matches = history.commits.filter { it.sha.startsWith(ref) }
        // Exactly one commit must match; if "abc123" matches two commits, the message says that 2
        // commits start with abc123.
        return matches.singleOrNull() ?: throw ReviewRejectedException(
            if (matches.isEmpty()) "No commit of this range starts with $ref. The commits tool lists them."
            else "${matches.size} commits start with $ref: give more of the sha.")
    }

    /** The review's own tools followed by the shared file tools; every file those read is recorded. */
    fun buildTools(): List<ToolSpec> = baseTools() + FileTools(
        { loadPaths() },
        textReader,
        { path, _ -> touched.add("file:$path"); noteFile(path) },
        listingTruncated,
    ).tools().map { spec ->
        ToolSpec(spec.name, spec.description, spec.parameters, spec.isInternal,
            spec.readOnly, spec.needsSnapshot, spec.deferred) { arguments ->
            wrapForChat(spec, arguments)
        }
    }

    /**
     * Both tools are built through tool, so any failure other than a rejection reaches the model
     * as "Could not read that".
     */
    fun baseTools(): List<ToolSpec> {
        val commitDiff = tool("commit_diff",
            "A commit's changes. With `sha` alone: its files with their lines. With " +
                "`file` too (a path of the commit, or the end of one): that file's diff, a " +
                "page at a time.",
            "sha", "file", "page") { args ->
            val commit = commitFrom(args)
            // Noting the commit first makes it citable even when only its file list is asked for.
            val show = noteCommit(commit)
            // Without a file argument, the result is the commit's header and a page of its files,
            // 40 to a page with the largest change first. Each listed file becomes evidence.
            val file = ArgReader.optString(args, "file")?.trim('/') ?: return@tool buildString {
                append("$show by ${history.resolver.displayName(history.resolver.keyOf(commit))} " +
                    "on ${history.toLocalDate(commit.time)}: ${commit.subject}\n")
                append(pagedList("files", commit.files.sortedByDescending { it.added + it.removed },
                        args, "It changed no file.", pageSize = 40) {
                    noteFile(it.pathNow)
                    "${it.path} | ${it.status} | ${it.added} added, ${it.removed} removed" +
                        (if (it.binary) " | not text" else "")
                })
            }
            // An exact path match wins; only when there is none are paths ending in "/file" or in
            // the given text tried, so "Main.kt" finds "src/app/Main.kt".
            val hits = commit.files.filter { it.path == file }.ifEmpty {
                commit.files.filter { it.path.endsWith("/$file") || it.path.endsWith(file) }
            }
            val change = hits.singleOrNull() ?: throw ReviewRejectedException(
                if (hits.isEmpty()) "$show changed no file ending in $file. Call commit_diff " +
                    "with the sha alone to list its files."
                else "${hits.size} files of $show end in $file: give a longer path.")
            // Binary files are refused before any text is read.
            if (change.binary) throw ReviewRejectedException("${change.path} is not text.")
            // An added file has an empty before text. Otherwise the old path, if the file was
            // renamed, is read at the first parent, and a commit without parents or an unreadable
            // file also gives an empty before text.
            val before = if (change.status == "added") "" else commit.parents.firstOrNull()
                ?.let { fileReader(it, change.oldPath ?: change.path) }.orEmpty()
            // A deleted file has an empty after text; an after text that cannot be read rejects
            // the call.
            val after = if (change.status == "deleted") "" else fileReader(commit.sha, change.path)
                ?: throw ReviewRejectedException("${change.path} cannot be read at $show (too large, or not text).")
            // unifiedDiff treats empty text as no lines, which turns additions and deletions into
            // all '+' or all '-' hunks.
            val lines = unifiedDiff(before, after)
            // Only a shown diff marks the commit and file as touched, so countCommits counts
            // commits whose diffs were read, not those that were only listed.
            touched.add("commit:${commit.sha}"); touched.add("file:${change.pathNow}")
            noteFile(change.pathNow)
            // Diff lines are paged 400 at a time by lineRange, driven by the same page argument.
            lineRange("${change.path} in $show (${change.status}): diff", lines, args)
        }
        val fileAt = tool("file_at",
            "A whole file, by lines: as it is today, or as it was at a commit (`sha`) to see " +
                "what they wrote in full. `path` is the file or the end of it; `from` the first " +
                "line (default 1); up to 2000 lines a call, and it says where to go on.",
            "path", "sha", "from") { args ->
            val ask = ArgReader.requireString(args, "path").trim('/')
            // A given sha must name exactly one commit; without a sha the file is read as it is
            // today.
            val sha = if (ArgReader.optString(args, "sha") != null) commitFrom(args) else null
            // At a commit, the candidates are that commit's files plus today's code map files, so
            // paths the commit touched count even if the code map lacks them.
            val paths = sha?.let { s -> s.files.map { it.pathNow } + codeMap.files.keys }
                ?: codeMap.files.keys
            // Exact matches come first, otherwise paths ending in "/ask"; distinct is needed
            // because a path can be in both candidate lists.
            val matches = paths.filter { it == ask }.distinct()
                .ifEmpty { paths.filter { it.endsWith("/$ask") }.distinct() }
            // More than one match is rejected, and up to five of the matches are named.
            val path = matches.singleOrNull() ?: throw ReviewRejectedException(
                if (matches.isEmpty())
                    "No file ending in $ask is in the codebase${sha?.let { " or in ${it.sha.take(8)}" } ?: ""}."
                else "${matches.size} files end in $ask: " +
                    "${matches.take(5).joinToString(", ")}. Give a longer path.")
            // A null sha reads today's text.
            val text = fileReader(sha?.sha, path)
                ?: throw ReviewRejectedException("$path cannot be read${sha?.let { " at ${it.sha.take(8)}" } ?: ""} " +
                    "(not there, too large, or not text).")
            // A trailing newline leaves an empty last element after lines(), and dropping it makes
            // "a\nb\n" count 2 lines, not 3.
            val all = text.lines().let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }
            // from is clamped to the file, so from=0 becomes 1 and from=9999 on a 300-line file
            // becomes 300.
            val first = (ArgReader.optInt(args, "from") ?: 1).coerceIn(1, all.size.coerceAtLeast(1))
            val last = minOf(all.size, first + 2000 - 1)
            // Reading at a commit also touches that commit and makes it citable.
            touched.add("file:$path"); sha?.let { touched.add("commit:${it.sha}"); noteCommit(it) }
            noteFile(path)
            "$path${sha?.let { " at ${it.sha.take(8)}" } ?: " today"}: lines $first to $last of ${all.size}" +
                (if (last < all.size) ": ask from=${last + 1} for the rest" else ", the whole file") + ".\n" +
                (first..last).joinToString("\n") { "$it  ${all[it - 1]}" }
        }
        return listOf(commitDiff, fileAt)
    }

    /** How an author's share of something reads in words. */
    fun ownershipLabel(ownership: String): String =
        if (ownership == "sole") "only author" else if (ownership == "top") "top author" else "one of several"

    /**
     * Every parameter is declared as a string property, and each spec is marked read-only and as
     * needing a snapshot.
     */
    fun tool(name: String, description: String, vararg params: String, run: suspend (JsonNode) -> String): ToolSpec = ToolSpec(name,
        description, JsonObjectSchema.builder().apply { params.forEach { addStringProperty(it) } }.build(),
        readOnly = true, needsSnapshot = true) { args ->
        try {
            run(args)
        } catch (rejected: ReviewRejectedException) {
            // Rejections pass through unchanged so their text reaches the model as written; any
            // other failure is wrapped with its message.
            throw rejected
        } catch (failure: Throwable) {
            throw ReviewRejectedException("Could not read that: ${failure.message}")
        }
    }

    fun lineRange(
        label: String,
        lines: List<String>,
        args: JsonNode,
    ): String {
        // An empty diff gives a single sentence, with no paging.
        if (lines.isEmpty()) return "$label: nothing changed in its text."
        // This is a ceiling division: 401 lines make 2 pages, and 400 lines make 1.
        val pages = (lines.size + 400 - 1) / 400
        // The page is clamped, so page=9 on a 2-page diff shows page 2.
        val page = (ArgReader.optInt(args, "page") ?: 1).coerceIn(1, pages)
        val from = (page - 1) * 400
        val to = minOf(lines.size, page * 400)
        val next = if (page < pages) ": ask page=${page + 1} for the next" else ""
        return "$label lines ${from + 1} to $to of ${lines.size}$next.\n" +
            lines.subList(from, to).joinToString("\n")
    }

    fun <T> pagedList(
        label: String,
        items: List<T>,
        args: JsonNode,
        emptyOnly: String,
        hidden: Int = 0,
        pageSize: Int = 20,
        describe: (T) -> String,
    ): String {
        // An empty list returns only the given text, with no count header.
        if (items.isEmpty()) return emptyOnly
        // For example, 45 items at 20 a page make 3 pages, and the last holds 5.
        val pages = (items.size + pageSize - 1) / pageSize
        val page = (ArgReader.optInt(args, "page") ?: 1).coerceIn(1, pages)
        val from = (page - 1) * pageSize
        return buildString {
            appendLine("${items.size} $label, page $page of $pages" +
                (if (page < pages) ": ask page=${page + 1} for the next" else "") + ".")
            items.subList(from, minOf(items.size, from + pageSize)).forEach { appendLine(describe(it)) }
            // The count of unlisted items is mentioned only on the last page.
            if (hidden > 0 && page == pages) appendLine("$hidden more beyond these are not listed by this tool.")
        }.trimEnd()
    }

    /** Runs a shared file tool, turning an unexpected failure into a rejection the model can read. */
    private suspend fun wrapForChat(delegate: ToolSpec, arguments: JsonNode): String = try {
        // This follows the same rule as tool: rejections pass through, and anything else becomes a
        // rejection carrying the failure's message.
        delegate.execute(arguments)
    } catch (rejected: ReviewRejectedException) {
        throw rejected
    } catch (failure: Throwable) {
        throw ReviewRejectedException("Could not read that: ${failure.message}")
    }

    companion object {
        /** The skills of the author review, loaded from resources once. */
        val skills: List<SessionSkill> by lazy {
            // Being lazy in the companion, the resources are read on first access and then shared
            // by every review.
            SkillLoader.load(
                "skills/author-review",
                listOf("reading-code", "rework-and-bugs", "ai-use", "consistency", "team", "working-hours", "leveling"),
                AuthorReview::class.java.classLoader,
            )
        }

        /**
         * The change from [before] to [after] as compact diff lines: each hunk is
         * headed by its line in the new text, edits at most six lines apart share a
         * hunk, and up to three lines of context stand on either side.
         */
        fun unifiedDiff(
            before: String,
            after: String,
        ): List<String> {
            // Empty text gives no lines here, whereas lines() on "" would give one empty line.
            val old = if (before.isEmpty()) emptyList() else before.lines()
            val new = if (after.isEmpty()) emptyList() else after.lines()
            // Each edit has 1-based starts and line counts in the old (base) and new (head) text,
            // as the indexing below shows.
            val edits = GitRepository.lineEdits(before, after)
            val out = ArrayList<String>()
            var i = 0
            while (i < edits.size) {
                // An edit next to this one joins its hunk when the text between
                // costs no more than a hunk's context anyway.
                var j = i
                while (j + 1 < edits.size &&
                    edits[j + 1].headStart - (edits[j].headStart + edits[j].headLines) <= 2 * 3) j++
                val first = edits[i]
                val last = edits[j]
                val from = (first.headStart - 1 - 3).coerceAtLeast(0)
                // The header gives the 1-based new line where the hunk's first edit starts and the
                // new text's line count.
                out.add("@@ line ${first.headStart} of ${new.size} @@")
                (from until (first.headStart - 1).coerceAtMost(new.size)).forEach {
                    out.add(" ${new[it]}")
                }
                // Each edit prints its removed old lines with '-' and its added new lines with
                // '+', then the unchanged new lines up to the next edit with ' '. The index checks
                // skip positions outside either text.
                for (e in i..j) {
                    val edit = edits[e]
                    (edit.baseStart - 1 until edit.baseStart - 1 + edit.baseLines).forEach {
                        if (it in old.indices) out.add("-${old[it]}")
                    }
                    (edit.headStart - 1 until edit.headStart - 1 + edit.headLines).forEach {
                        if (it in new.indices) out.add("+${new[it]}")
                    }
                    if (e < j) (edit.headStart - 1 + edit.headLines until edits[e + 1].headStart - 1)
                        .forEach { if (it in new.indices) out.add(" ${new[it]}") }
                }
                // Trailing context is up to 3 new lines after the hunk's last edit, cut off at the
                // end of the new text.
                val end = last.headStart - 1 + last.headLines
                (end until (end + 3).coerceAtMost(new.size)).forEach { out.add(" ${new[it]}") }
                // The next hunk starts with the first edit that was not grouped into this one.
                i = j + 1
            }
            return out
        }

        /** Matches the `path:line: ` prefix of a search hit. */
        val grepPattern = Regex("""^([^:\s][^:]*):(\d+): """)

        /**
         * A grep output line; group 1 is the file path. For grep, "src/A.kt:42: val x" gives
         * "src/A.kt". The path ends at the first ':'.
         */
        val grepLine = Regex("^([^:]+):\\d+:")
    }
}
