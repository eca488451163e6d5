package app.dashboard

import com.altatix.client.response.dashboard.AgeBucket
import com.altatix.client.response.dashboard.CodebaseAgeResponse
import com.altatix.codemap.CodeMap
import java.util.HashMap

/**
 * Builds the age pane: each code file is bucketed by the days since the newest commit that changed it.
 */
internal object CodebaseAgeBuilder {

    /**
     * Exclusive upper bounds in days. Each bucket's lower bound is the previous bound; anything older falls into a
     * last bucket with no upper bound.
     */
    private val AGE_BUCKETS = listOf(
        30 to "Under a month",
        90 to "1–3 months",
        180 to "3–6 months",
        365 to "6–12 months",
        730 to "1–2 years",
    )

    fun buildResponse(builder: DashboardBuilder, codeMap: CodeMap): CodebaseAgeResponse {
        // The newest commit time per file path.
        val newestCommitTime = HashMap<String, Long>()
        for (commit in builder.commits) {
            for (change in commit.files) {
                // Keyed by the path after the change, so only a file's current path matches the
                // code map.
                newestCommitTime.merge(change.pathNow, commit.time, ::maxOf)
            }
        }
        // Code files with lines only. A file no commit touched is counted as undated.
        val codeFiles = codeMap.files.values
            .filter { it.category == "code" && it.lines > 0 }
        // One extra slot holds the bucket with no upper bound.
        val fileCounts = IntArray(AGE_BUCKETS.size + 1)
        val lineCounts = IntArray(AGE_BUCKETS.size + 1)
        var undatedFiles = 0
        var undatedLines = 0
        for (file in codeFiles) {
            val newest = newestCommitTime[file.path]
            if (newest == null) {
                undatedFiles++
                undatedLines += file.lines
                continue
            }
            // Milliseconds are floored to whole days. A commit newer than the timestamp gives a
            // negative age, clamped to 0.
            val ageDays = ((builder.timestamp - newest) / 86_400_000L).toInt().coerceAtLeast(0)
            // indexOfFirst gives -1 at 730 days or more, which maps to the last slot. For example,
            // 45 days gives index 1 and 800 days gives index 5.
            val cell = AGE_BUCKETS.indexOfFirst { (bound) -> ageDays < bound }.let { if (it < 0) AGE_BUCKETS.size else it }
            fileCounts[cell]++
            lineCounts[cell] += file.lines
        }
        val buckets = AGE_BUCKETS.mapIndexed { index, (bound, label) ->
            AgeBucket(
                label = label,
                minDays = if (index == 0) 0 else AGE_BUCKETS[index - 1].first,
                maxDays = bound,
                fileCount = fileCounts[index],
                lineCount = lineCounts[index],
            )
        } + AgeBucket(
            label = "Over 2 years",
            minDays = AGE_BUCKETS.last().first,
            maxDays = null,
            fileCount = fileCounts[AGE_BUCKETS.size],
            lineCount = lineCounts[AGE_BUCKETS.size],
        )
        return CodebaseAgeResponse(
            coverage = builder.coverage,
            buckets = buckets,
            totalFiles = codeFiles.size,
            totalLines = codeFiles.sumOf { it.lines },
            undatedFiles = undatedFiles,
            undatedLines = undatedLines,
        )
    }
}
