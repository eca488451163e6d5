/*
 * Asks a chat model to turn one person's commit facts into a headline and short insights, then
 * keeps only what the facts back up. writeInsights builds a system message from the prompt plus
 * FactFormatter's shared rules, and a user message from an optional focus line plus the formatted
 * facts. It sends them through Retry and the client and hands the reply text to parse. parse and
 * kept check each insight's kind, lengths and cited ids, and isSupported rejects text that writes
 * an id or an untraced number.
 */
package app.dashboard

import com.altatix.ai.ModelJson
import com.altatix.client.response.dashboard.Insight
import com.altatix.dashboard.insight.WrittenInsights
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import tools.jackson.databind.JsonNode

/**
 * The defaults set the chat feature, the prompt and the source label passed to
 * FactFormatter.format.
 */
internal class InsightWriter(
    private val client: AiHandle,
    private val feature: String = "dashboard-insights",
    private val systemPrompt: String = DEFAULT_PROMPT,
    private val source: String = "commits",
) {
    suspend fun writeInsights(text: TextInsight, focus: String?): WrittenInsights? {
        // A null focus adds nothing; otherwise the focus line comes before the facts in the user
        // message.
        val focusLine = focus?.let {
            "The person asks you to focus on this, in their words: $it\n" +
                "Every insight should bear on it; the checks below still hold.\n\n"
        }.orEmpty()
        val request = ChatRequest.builder()
            .messages(
                SystemMessage.from("$systemPrompt\n\n${FactFormatter.sharedRules()}"),
                UserMessage.from(focusLine + FactFormatter.format(text.text, source)),
            )
            .build()
        val response = Retry.attempt { client.chat(feature, request) }
        // A reply with no text is parsed as an empty string.
        val reply = response.aiMessage().text().orEmpty()
        return parse(reply, text)
    }

    companion object {
        /** The insight kinds the model may use; anything else is dropped. */
        val KINDS = setOf("strength", "focus", "risk", "pattern", "suggestion")

        private const val DEFAULT_PROMPT = """You read facts about one person's commits to a codebase and say what they mean for the codebase. You describe work, you never
judge a person: no praise or blame, no ranking against other people, no guess about effort, skill or hours. Commits and lines
measure activity, not value; what matters is where knowledge sits, what depends on it, and where tests lag.

You are given facts, one per line, each with an id (M a metric, A an area, K a kind of work, F a file, P a person). Answer with
JSON only:
{"headline":"<one sentence: the shape of this person's work in this range>",
 "insights":[{"kind":"strength|focus|risk|pattern|suggestion","title":"<up to 8 words>","detail":"<one or two sentences>","cites":["A1","F2"]}]}
- 3 to 6 insights, the most telling first, each about something different.
- strength: something the codebase gains from this work. focus: where the work concentrates. risk: knowledge only this person
  has, or code many files depend on that only they change. pattern: how the work happens (kinds, rhythm, tests).
  suggestion: one concrete step for the codebase or the team (pair on an area, add tests where code changes without them).
- cites: 1 to 4 ids copied exactly from the facts. An insight that cites none is dropped. Never write an id in a title or a detail.
- Use only numbers that appear in the facts, written as they are. An insight with any other number is dropped.
- Name areas, files and people as the facts name them. Say "they", never guess a gender.
- Plain words. No markup, no links, no lists inside a detail."""

        /** Turns the model's JSON reply into insights, dropping any that fail the checks. */
        fun parse(text: String, source: TextInsight): WrittenInsights? {
            // The whole result is null when ModelJson.parse gives null, or when no insight
            // survives the checks.
            val root = ModelJson.parse(text) ?: return null
            // Invalid items are dropped before duplicate titles (ignoring case) are removed and
            // the list is cut to six, so a rejected item never takes one of the six slots.
            val insights = ModelJson.array(root, "insights")
                .mapNotNull { kept(it, source) }
                .distinctBy { it.title.lowercase() }
                .take(6)
            if (insights.isEmpty()) return null
            // The headline is optional: an empty, over-800-character or unsupported one becomes
            // null, while the insights are still returned.
            val headline = ModelJson.text(root, "headline")
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 800 && isSupported(it, source) }
            return WrittenInsights(headline, insights)
        }

        private fun kept(node: JsonNode, source: TextInsight): Insight? {
            val kind = ModelJson.text(node, "kind")?.trim()?.lowercase()?.takeIf { it in KINDS } ?: return null
            val title = ModelJson.text(node, "title")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 160 }
                ?: return null
            val detail = ModelJson.text(node, "detail")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 800 }
                ?: return null
            // A cited id is kept only if it names one of the facts.
            val evidence = ModelJson.stringArray(node, "cites")
                .map { it.uppercase() }
                .distinct()
                .mapNotNull { source.facts[it] }
            if (evidence.isEmpty()) return null
            if (!isSupported(title + " " + detail, source)) return null
            return Insight(kind, title, detail, evidence)
        }

        /** Whether `text` writes no fact id and uses only numbers that can be traced to the facts. */
        fun isSupported(text: String, source: TextInsight): Boolean {
            // Ids must not appear in a title, detail or headline.
            val factId = Regex("""\b[${source.idLetters}]\d{1,2}\b""")
            // Ids have one or two digits, so a token like A123 does not match, because no word
            // boundary follows the first two digits.
            if (factId.containsMatchIn(text)) return false
            // For example, 12 or 2.5 passes only if it is one of the facts' numbers.
            for (number in TextInsight.numbersIn(text)) {
                if (number in source.numbers) continue
                // Numbers below 10 pass; every other number has to be one of the facts' own.
                val bare = number.toIntOrNull()
                // Small counts like "3 areas" may be written freely. Any other number must be a
                // fact's number.
                if (bare != null && bare < 10) continue
                return false
            }
            return true
        }
    }
}
