package app.dashboard

import com.altatix.client.response.dashboard.InsightEvidence

/**
 * Grounds an AI-generated piece of text in the data it was asked about: [facts] holds the evidence,
 * and [numbersIn] extracts every number from the text so it can be checked against them.
 */
interface TextInsight {
    val text: String
    val facts: Map<String, InsightEvidence>
    /** The numbers in [text]. */
    val numbers: Set<String>
    /** The letters the ids of [facts] start with, such as "MAKFP". */
    val idLetters: String

    companion object {
        /**
         * Digit runs joined by '.' or ',' count as one number, so "1,234.5" yields "1234.5".
         */
        private val numberPattern = Regex("\\d+(?:[.,]\\d+)*")

        /** Every number in [text], with ',' separators removed. */
        fun numbersIn(text: String): Set<String> =
            numberPattern.findAll(text).mapTo(HashSet()) { it.value.replace(",", "") }
    }
}
