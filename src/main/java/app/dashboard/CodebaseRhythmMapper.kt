/*
 * Copies CommitHeatmap's summary of the history's commits into a rhythm response, adding the
 * history's coverage and total commit count.
 */
package app.dashboard

import com.altatix.client.response.dashboard.CodebaseRhythmResponse

/** Codebase commit-heatmap slice. */
internal object CodebaseRhythmMapper {
    fun build(history: CodebaseHistory): CodebaseRhythmResponse {
        // Computed once; every heatmap field in the response comes from this single result.
        val heatmap = CommitHeatmap.fromCommits(history.commits)

        return CodebaseRhythmResponse(
            coverage = history.coverage,
            heatmap = heatmap.heatmap,
            busiestDay = heatmap.busiestDay,
            busiestHour = heatmap.busiestHour,
            weekendPercent = heatmap.weekendPercent,
            timezoneCount = heatmap.timezoneCount,
            commits = history.commits.size,
        )
    }
}
