/*
 * Classifies commits for the dashboard by detecting which coding agent, if any, helped write a
 * commit, flagging fix and revert subjects, and judging whether a message says enough. Every
 * method is a stateless check over fixed patterns, so calls can come in any order.
 */
package app.dashboard

import com.altatix.git.history.GitCommit

object CommitClassifier {
    private class AgentPattern(
        val name: String,
        val trailerPattern: Regex,
        val generatedPattern: Regex
    )

    /**
     * Order matters: agentName returns the first entry that matches, so a line matching two
     * entries is credited to the earlier one. The patterns are lower case because they run against
     * lowercased text.
     */
    private val AGENTS = listOf(
        AgentPattern("Claude", Regex("anthropic\\.com|claude code"), Regex("\\bclaude\\b")),
        AgentPattern("Copilot", Regex("\\bcopilot\\b"), Regex("\\bcopilot\\b")),
        AgentPattern("Cursor", Regex("cursor\\.com|cursoragent|cursor\\.sh"), Regex("\\bcursor\\b")),
        AgentPattern("Codex", Regex("openai\\.com|\\bcodex\\b|chatgpt"), Regex("\\bcodex\\b|chatgpt|openai")),
        AgentPattern("Gemini", Regex("gemini-code-assist|\\bjules\\b.*google|google-labs-jules"), Regex("\\bgemini\\b|\\bjules\\b")),
        AgentPattern("Aider", Regex("aider\\.chat|^co-authored-by: aider\\b"), Regex("\\baider\\b")),
        AgentPattern("Devin", Regex("devin-ai-integration|\\bdevin\\b.*cognition"), Regex("\\bdevin\\b")),
        AgentPattern("Windsurf", Regex("windsurf|codeium"), Regex("windsurf|codeium")),
        AgentPattern("Amazon Q", Regex("amazon q|codewhisperer"), Regex("amazon q|codewhisperer")),
        AgentPattern("Cody", Regex("sourcegraph.*cody|cody@sourcegraph"), Regex("\\bcody\\b"))
    )

    /**
     * Word boundaries keep words like "prefix" from matching, while a subject like "Fixes crash"
     * matches through "fixes".
     */
    private val FIX_PATTERN = Regex(
        "\\b(fix(e[sd])?|bug(fix)?|hotfix|regression|revert(s|ed)?)\\b",
        RegexOption.IGNORE_CASE
    )

    private val WIP_PATTERN = Regex("^(wip|tmp|temp|misc|stuff)\\b|\\bcont\\.?$", RegexOption.IGNORE_CASE)
    private val REVERT_PATTERN = Regex("^Revert \"(.+)\"\\s*$")

    fun agentName(commit: GitCommit): String? {
        val co = commit.footer
            .asSequence()
            .map { it.lowercase() }
            .filter { it.startsWith("co-authored-by:") }
            .toList()
        val generated = commit.footer
            .asSequence()
            .map { it.lowercase() }
            .filter { it.contains("generated") }
            .toList()
        val authored = "${commit.author} ${commit.email}".lowercase()
        // Each entry is tried against three sources: co-authored-by trailers with the trailer
        // pattern, footer lines containing "generated" with the looser pattern, and the author and
        // email only when they contain [bot].
        val match = AGENTS.firstOrNull { pattern ->
            co.any { pattern.trailerPattern.containsMatchIn(it) } ||
                generated.any { pattern.generatedPattern.containsMatchIn(it) } ||
                (authored.contains("[bot]") && pattern.generatedPattern.containsMatchIn(authored))
        }
        return match?.name
    }

    fun isFixCommit(commit: GitCommit): Boolean = FIX_PATTERN.containsMatchIn(commit.subject)

    /** Whether an agent helped write the commit. */
    fun isAgentCommit(commit: GitCommit): Boolean = agentName(commit) != null

    fun revertedSubject(commit: GitCommit): String? =
        REVERT_PATTERN.find(commit.subject.trim())?.groupValues?.get(1)

    fun isMeaningfulMessage(message: String): Boolean {
        val core = message.trim().trimEnd('.', '!')
        val words = core.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // The message needs at least three words once trailing dots and bangs are gone, so "Update
        // readme." has two and fails. The WIP check keeps the dot, so "cont." still matches.
        return words.size >= 3 && !WIP_PATTERN.containsMatchIn(message.trim().trimEnd('!'))
    }
}
