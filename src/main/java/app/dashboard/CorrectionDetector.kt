package app.dashboard

object CorrectionDetector {

    // Common interjections that signal the user is about to push back. We only
    // treat one of these as a correction when it is the word the message
    // starts with (after trimming) — "no, do X" counts, "is there a no worry
    // option" does not.
    private val stopWords = listOf(
        "no", "nope", "stop", "wait", "actually",
        "sai", "nhầm", "đừng", "khoan", "dừng",
    )

    // Phrases that explicitly say the previous tool call was off. False-positive
    // risk is higher than for stop-words ("you wrong to skip that case" still
    // matches).
    private val rejectPhrases = listOf(
        "that's not", "that is not", "not what i",
        "wrong", "undo", "revert", "roll back", "rollback",
        "you broke", "don't do",
        "không phải", "sai rồi", "không đúng",
        "hoàn tác", "làm lại", "bỏ đi", "không được", "chưa đúng",
    )

    // Prompts that begin with `/rewind` or `/undo` are corrections by intent —
    // the user is asking the agent to step back. Matched case-insensitively.
    private val rewindCommands = listOf("/rewind", "/undo")

    fun isCorrection(text: String): Boolean {
        // The lists are lowercase, so lowering the text makes every match case-insensitive.
        val trimmed = text.trim().lowercase()

        // This is a prefix match, so "/undo last step" counts.
        if (rewindCommands.any { trimmed.startsWith(it) }) return true

        // The leading run of letters, so "no, do X" gives "no". Vietnamese letters count, and text
        // starting with a digit or symbol gives "", which matches nothing.
        val firstWord = trimmed.takeWhile { it.isLetter() }
        if (firstWord in stopWords) return true

        // This is a substring match anywhere, so "wrongly" also matches.
        return rejectPhrases.any { trimmed.contains(it) }
    }
}
