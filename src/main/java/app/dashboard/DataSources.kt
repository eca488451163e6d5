/*
 * Builds the default agent list from two log folders. Each folder comes from an environment
 * variable, or from a folder under the user's home when the variable is unset.
 */
package app.dashboard

import java.nio.file.Path

/** The coding agents whose logs the agent cards read by default. */
object DataSources {
    /**
     * Claude Code's logs under CLAUDE_CONFIG_DIR (default ~/.claude) and Codex's under CODEX_HOME
     * (default ~/.codex). The readers find a session's files by the folder alone, so [client] is
     * not asked.
     */
    fun agents(client: DataSource, env: Map<String, String> = System.getenv()): List<Agent> {
        val user = Path.of(System.getProperty("user.home"))
        // A variable that is set but blank falls back to the home default, just like an unset one.
        return listOf(
            ClaudeCodeAgent(env["CLAUDE_CONFIG_DIR"]?.ifBlank { null }?.let { Path.of(it) } ?: user.resolve(".claude")),
            CodexAgent(env["CODEX_HOME"]?.ifBlank { null }?.let { Path.of(it) } ?: user.resolve(".codex")),
        )
    }
}
