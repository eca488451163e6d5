package com.altatix.dashboard.avatar

/** `github.com/<owner>/<repo>` extracted from a remote URL. */
data class GitHubSlug(val owner: String, val name: String) {
    companion object {
        // ssh scp form: git@github.com:owner/repo(.git)
        private val SCP = Regex(
            """^(?:[\w.-]+@)?github\.com:/?([\w.-]+)/([\w.-]+?)(?:\.git)?/?$""",
            RegexOption.IGNORE_CASE,
        )

        // scheme URLs: http(s)://, ssh://, git://, with optional user@ and :port
        private val URL = Regex(
            """^(?:https?|ssh|git)://(?:[^@/]+@)?(?:ssh\.)?github\.com(?::\d+)?/([\w.-]+)/([\w.-]+?)(?:\.git)?/?$""",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Parses a git remote into a slug, or null when it isn't a GitHub remote.
         * The SCP form is only tried when the remote has no scheme.
         */
        fun parse(remote: String?): GitHubSlug? {
            // Null or blank becomes "", which matches neither pattern and returns null.
            val r = remote?.trim().orEmpty()
            val m = (URL.matchEntire(r)
                ?: SCP.matchEntire(r).takeIf { "://" !in r })
                ?: return null
            // Owner and name keep the case they had in the remote.
            val (owner, name) = m.destructured
            return GitHubSlug(owner, name)
        }
    }
}
