/*
 * Builds agent home folders for tests: install puts the Claude Code and Codex fixture logs where
 * each reader looks for a session of the given folder and returns readers over those homes, while
 * copy places any one fixture log. Both readers built here share the one home passed in, each
 * under its own subfolder.
 */
package app.dashboard

import java.nio.file.Files
import java.nio.file.Path

/**
 * Test fixture: the session logs under src/test/resources/agent-logs put where the agents write them
 * for a session run in a given folder (`__ROOT__` in them becomes that folder).
 */
object AgentLogFixtures {
    const val CLAUDE_SESSION = "c1a0de00-0000-4000-8000-000000000001"
    const val CODEX_SESSION = "019a0000-0000-7000-8000-000000000002"

    /** Copies both logs for [root] under [home] (home/claude, home/codex) and returns the agents reading them. */
    fun install(root: Path, home: Path): List<Agent> {
        val claude = home.resolve("claude")
        val codex = home.resolve("codex")
        copy("claude-code-session.jsonl", root, ClaudeCodeAgent.projectDir(claude, root).resolve("$CLAUDE_SESSION.jsonl"))
        copy("codex-rollout.jsonl", root, codex.resolve("sessions/2026/03/04/rollout-2026-03-04T12-00-00-$CODEX_SESSION.jsonl"))
        return listOf(ClaudeCodeAgent(claude), CodexAgent(codex))
    }

    /** Copies the log [name] to [to], for a session run in [root]. */
    fun copy(name: String, root: Path, to: Path) {
        // The !! fails the test at once if the log is missing from the test resources.
        val text = AgentLogFixtures::class.java.getResource("/agent-logs/$name")!!.readText()
        Files.createDirectories(to.parent)
        Files.writeString(to, text.replace("__ROOT__", root.toString()))
    }
}
