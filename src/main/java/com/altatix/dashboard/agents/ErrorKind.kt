package com.altatix.dashboard.agents

/**
 * A failure's bucket. Order matters: the first bucket with a phrase found in the message wins.
 */
enum class ErrorKind(val id: String, private val says: List<String>) {
    // a hook error or a hook block
    HOOK("hook", listOf("hook error", "hook blocked")),

    // a permission prompt or a refused action
    PERMISSION("permission", listOf("permission", "not permitted", "eacces", "access denied", "denied by")),

    // an edit's target string didn't match
    NOT_FOUND("not-found", listOf("string to replace not found", "old_string not found", "failed to find")),

    // an edit's target matched more than once
    AMBIGUOUS("ambiguous", listOf("matches of the string to replace", "found multiple", "is not unique")),

    // edited before ever reading the file
    NOT_READ("not-read", listOf("has not been read yet", "read it first")),

    // the file changed out from under an edit
    STALE("stale", listOf("modified since read", "has been modified")),

    // output or a file that blew a limit
    TOO_LARGE("too-large", listOf("exceeds maximum", "too large", "too many tokens", "exceeds the limit")),

    // the compile/typecheck phase of a run
    COMPILE(
        "compile",
        listOf(
            "syntaxerror", "syntax error", "e: file:", "unresolved reference",
            "compilation", "cannot find symbol", "error ts", "type error",
        ),
    ),

    // a path that doesn't exist
    NO_FILE("no-file", listOf("no such file", "does not exist", "enoent", "file not found", "no matches found")),

    // a binary missing from the environment
    NO_COMMAND("no-command", listOf("command not found", "is not recognized as")),

    // a port already bound
    PORT("port", listOf("address already in use", "eaddrinuse", "port is already")),

    /**
     * Sits before TEST, so "test timed out" counts as a timeout, not a test failure.
     */
    TIMEOUT("timeout", listOf("timed out", "timeout")),

    // a failing test — distinct from a compile error
    TEST(
        "test",
        listOf("tests failed", "test > ", "test failed", "failing test", "assertionerror", "assertion failed", "expected:"),
    ),

    // a crash while running
    RUNTIME("runtime", listOf("typeerror", "exception", "traceback", "panic", "segmentation fault", "fatal")),

    /**
     * "invalid" is broad; because RUNTIME is checked first, a message with both "invalid" and
     * "exception" lands in RUNTIME.
     */
    INPUT("input", listOf("inputvalidationerror", "invalid", "missing required", "unknown option", "usage:")),

    /**
     * Checked after INPUT, so "invalid network path" is INPUT.
     */
    NETWORK("network", listOf("connection refused", "econnrefused", "could not resolve", "network", "repository not found")),

    /**
     * No phrases, so this is reached only as the fallback.
     */
    OTHER("other", emptyList()),
    ;

    companion object {
        // The first kind with a phrase found in the lowercased message; OTHER when none matches.
        fun classifyError(s: String?): ErrorKind {
            // Phrases are plain substrings of the lowercased message, so they must be lowercase;
            // null reads as empty and yields OTHER.
            val t = s.orEmpty().lowercase()
            return entries.firstOrNull { e -> e.says.any { t.contains(it) } } ?: OTHER
        }
    }
}
