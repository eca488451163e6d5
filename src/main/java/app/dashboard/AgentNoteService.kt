package app.dashboard

import com.altatix.client.request.AgentNoteRequest
import com.altatix.client.response.EditResponse
import com.altatix.client.response.dashboard.AgentNoteTargetsResponse
import com.altatix.codewriter.Author
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path

/**
 * Adds notes written on the dashboard to the open folder. A rule is appended
 * to AGENTS.md or CLAUDE.md under one heading; a skill becomes its own file,
 * .claude/skills/<name>/SKILL.md.
 */
class AgentNoteService(
    private val writer: NoteStore,
    private val folderProvider: () -> Path?,
) {

    /**
     * The rule files and skills a note can go to, and the session notes
     * already in each rule file, read from disk on every call.
     */
    suspend fun listTargets(): AgentNoteTargetsResponse = runInterruptible(Dispatchers.IO) {
        val folder = requireFolder()
        val skillsDir = folder.resolve(".claude/skills")
        val ruleFiles = RULE_FILES.filter { Files.isRegularFile(folder.resolve(it)) }

        AgentNoteTargetsResponse(
            ruleFiles = ruleFiles,
            skills = if (Files.isDirectory(skillsDir)) {
                // Files.list keeps the directory open until it is closed, hence use. A directory
                // counts as a skill only if it holds a regular SKILL.md.
                Files.list(skillsDir).use { stream ->
                    stream.filter { Files.isRegularFile(it.resolve("SKILL.md")) }
                        .map { it.fileName.toString() }
                        .sorted()
                        .toList()
                }
            } else {
                emptyList()
            },
            sessionNotes = ruleFiles
                .mapNotNull { name ->
                    val section = extractSessionNotes(Files.readString(folder.resolve(name)))
                    // Rule files without the heading are left out of the map, not mapped to empty
                    // text.
                    section?.let { name to it }
                }
                .toMap(),
        )
    }

    /**
     * The text under the session note heading, up to the next heading outside
     * a code fence, or null if the heading is not there.
     */
    private fun extractSessionNotes(text: String): String? {
        val lines = text.lines()
        // Only the first matching heading counts, and the line is trimmed, so surrounding spaces
        // do not hide it.
        val start = lines.indexOfFirst { it.trim() == SESSION_NOTE_HEADING }
        if (start < 0) return null
        return lines.subList(start + 1, findSectionEnd(lines, start)).joinToString("\n").trim()
    }

    suspend fun addNote(request: AgentNoteRequest): EditResponse {
        val text = request.text.trim()
        // Text is trimmed first, so a note of only whitespace is refused.
        if (text.isEmpty()) throw badRequest("A note needs some text.")

        return when (request.kind) {
            "rule" -> appendRuleNote(
                target = request.file
                    ?: throw badRequest("Say which file the rule goes in."),
                note = text,
            )

            "skill" -> createSkillNote(
                name = request.skill
                    ?: throw badRequest("Name the skill."),
                note = text,
            )

            else -> throw badRequest("A note is a rule or a skill, not ${request.kind}.")
        }
    }

    // -- Rules ----------------------------------------------------------------

    private suspend fun appendRuleNote(target: String, note: String): EditResponse {
        // Only these two names are accepted, so a request cannot send the write to any other path
        // under the folder.
        if (target !in RULE_FILES) {
            throw badRequest("A rule goes in ${RULE_FILES.joinToString(" or ")}.")
        }

        val exists = runInterruptible(Dispatchers.IO) { Files.isRegularFile(requireFolder().resolve(target)) }
        if (!exists) {
            // The file is not there yet, so it is written without a base version.
            return writer.writeFile(
                filePath = target,
                content = "$SESSION_NOTE_HEADING\n\n$note\n",
                author = Author.USER,
            )
        }

        val current = writer.readFile(target)
        val lines = current.text.lines()
        val start = lines.indexOfFirst { it.trim() == SESSION_NOTE_HEADING }

        // With no heading yet, a new section goes at the end of the file after exactly one blank
        // line.
        val updated = if (start < 0) {
            val base = current.text.trimEnd('\n')
            "$base\n\n$SESSION_NOTE_HEADING\n\n$note\n"
        } else {
            // The note goes at the end of the existing section, before the next heading. With the
            // lines heading, "old", "", "# Next", end is 3 and kept is heading and "old", so the
            // result is heading, old, note, blank line, # Next.
            val end = findSectionEnd(lines, start)
            val tail = lines.subList(end, lines.size)
            val head = lines.subList(0, end)
            // Trailing blank lines of the section are dropped so the note
            // follows its last line directly.
            val kept = head.indexOfLast { it.isNotBlank() }
                .let { if (it >= 0) head.take(it + 1) else emptyList() }

            val rebuilt = buildList {
                addAll(kept)
                add(note)
                if (tail.isNotEmpty()) {
                    add("")
                    addAll(tail)
                }
            }
            // The text always ends in exactly one newline, however many blank lines the tail ended
            // with.
            rebuilt.joinToString("\n").trimEnd('\n') + "\n"
        }

        // The version read above goes with the write as its base, tying it to the text the update
        // was built from.
        return writer.writeFile(
            filePath = target,
            content = updated,
            baseVersion = current.version,
            author = Author.USER,
        )
    }

    /**
     * Index of the next `#` or `##` heading after [start] that is not inside a
     * code fence, or the number of lines if there is none.
     */
    private fun findSectionEnd(lines: List<String>, start: Int): Int {
        var inFence = false
        for (index in (start + 1) until lines.size) {
            val line = lines[index].trimStart()
            // Fence markers toggle the state, so a line starting with # inside a code block does
            // not end the section. Only # and ## end it, so ### sub-headings stay inside.
            if (line.startsWith("```") || line.startsWith("~~~")) {
                inFence = !inFence
            }
            if (!inFence && (line.startsWith("# ") || line.startsWith("## "))) {
                return index
            }
        }
        // Without a later heading, the section runs to the end of the file.
        return lines.size
    }

    // -- Skills ---------------------------------------------------------------

    private suspend fun createSkillNote(name: String, note: String): EditResponse {
        if (!SKILL_NAME_PATTERN.matches(name)) {
            throw badRequest("A skill's name is lower-case letters, digits and dashes, like run-tests.")
        }

        val relative = ".claude/skills/$name/SKILL.md"
        val exists = runInterruptible(Dispatchers.IO) { Files.exists(requireFolder().resolve(relative)) }
        // The skill is written without a base version, so an existing SKILL.md is refused here
        // with 409 instead of being replaced.
        if (exists) {
            throw ApiException(
                code = "DASHBOARD_NOTE_EXISTS",
                message = "There is a skill called $name already.",
                status = 409,
            )
        }

        return writer.writeFile(
            filePath = relative,
            content = "$note\n",
            author = Author.USER,
        )
    }

    // -- Helpers --------------------------------------------------------------

    private fun requireFolder(): Path =
        folderProvider() ?: throw HttpStatusException(404, "No folder open")

    private fun badRequest(message: String): ApiException =
        ApiException(code = "DASHBOARD_BAD_NOTE", message = message, status = 400)

    companion object {
        // The files a rule may be added to.
        private val RULE_FILES = listOf("AGENTS.md", "CLAUDE.md")

        // Directory-safe: it becomes part of a path, so no separators, no dots,
        // and nothing that is only a case difference away from another skill.
        val SKILL_NAME_PATTERN = Regex("""^[a-z0-9][a-z0-9-]{0,63}$""")

        // The heading that rule notes are kept under.
        private const val SESSION_NOTE_HEADING = "## From agent sessions"
    }
}
