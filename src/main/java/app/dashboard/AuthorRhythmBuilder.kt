package app.dashboard

import com.altatix.client.response.dashboard.AuthorRhythmResponse

/**
 * The author's personal rhythm: the hour/day heat map of the author's own commits.
 */
object AuthorRhythmBuilder {
    fun buildRhythm(
        history: AuthorHistory,
    ): AuthorRhythmResponse {
        val repository = history.repository
        // Only history.commits feed the heat map, while coverage comes from the whole repository.
        val heatmap = CommitHeatmap.fromCommits(history.commits)
        return AuthorRhythmResponse(
            repository.coverage,
            history.author,
            heatmap.heatmap,
            heatmap.busiestDay,
            heatmap.busiestHour,
            heatmap.weekendPercent,
            heatmap.timezoneCount,
        )
    }
}
