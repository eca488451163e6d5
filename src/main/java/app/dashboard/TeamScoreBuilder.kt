/*
 * Scores each compared person by running one history per person through both the author rubric and
 * the rework analysis, then returns the results alongside the dashboard's coverage.
 */
package app.dashboard

import com.altatix.client.response.dashboard.Person
import com.altatix.client.response.dashboard.TeamScored
import com.altatix.client.response.dashboard.TeamScoresResponse
import com.altatix.client.response.dashboard.TeamValue

/**
 * Scores each compared person from their own history: the per-author scores and the
 * rework shares.
 */
object TeamScoreBuilder {

  fun build(
    dashboard: DashboardBuilder,
    rework: ReworkAnalyzer,
    rubric: AuthorDashboard,
    persons: List<Person>,
  ): TeamScoresResponse {
    // Each person gets a fresh AuthorHistory, and map keeps the results in the same order as
    // persons.
    val scored = persons.map { person ->
      val history = AuthorHistory(dashboard, person)
      val authorScores = rubric.buildResponse(history)
      val reworkStats = rework.buildAuthorResponse(history, 1)
      // Each score is reduced to its id, title and value.
      TeamScored(
        personId = person.id,
        overall = authorScores.overall,
        scores = authorScores.scores.map { s -> TeamValue(s.id, s.title, s.score) },
        attempts = reworkStats.written,
        reworked = reworkStats.reworkedShare,
        ai = reworkStats.aiShare,
        note = authorScores.note,
      )
    }
    return TeamScoresResponse(dashboard.coverage, scored)
  }
}
