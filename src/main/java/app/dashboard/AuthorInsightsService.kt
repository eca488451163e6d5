/*
 * Serves per-author dashboard insights by reading stored AI-written insights for a person and date
 * range, or by generating and saving new ones. Both public methods build a Summary from parallel
 * API calls, fetch the author summary, and look up StoredInsights in an InsightCache keyed by the
 * prompt path and a key from person id and range. Generation runs under a striped mutex keyed on
 * path and key, is tracked by a telemetry span, and the result is shaped by buildResponse.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AuthorInsightsResponse
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.insight.StoredInsights
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AuthorInsightsService(
  private val prompt: DashboardPrompt,
  private val api: DashboardApi,
  cacheBuilder: CacheBuilder?,
  private val telemetry: TaskTracker,
  private val clock: () -> Long,
) {
  val insightsStore = cacheBuilder?.let { InsightCache.store(it) }
  private val cache = InsightCache(insightsStore)
  /**
   * Striped locks: distinct path|key strings may share a mutex, which only serializes them, while
   * one path|key always maps to the same mutex.
   */
  private val locks = Array(PATH_LOCKS) { Mutex() }

  suspend fun getAuthorInsights(
    range: DashboardRange,
    handle: String,
  ): AuthorInsightsResponse {
    val path = prompt.pathProvider()
    val summary = fetchAuthorData(range, handle)
    val response = api.authorSummary(range, handle)

    // The cache read is blocking, so it runs on the IO dispatcher, and runInterruptible lets
    // coroutine cancellation interrupt it.
    val stored = runInterruptible(Dispatchers.IO) {
      readStoredInsights(path, response, range)
    }
    return buildResponse(response, summary, stored)
  }

  suspend fun writeAuthorInsights(
    range: DashboardRange,
    handle: String,
    prompt: String?,
  ): AuthorInsightsResponse {
    val ai = this.prompt.requireAi("Set up AI in Settings to write insights.")
    val cleanPrompt = this.prompt.normalizeQuestion(prompt)
    val path = this.prompt.pathProvider()
    val summary = fetchAuthorData(range, handle)
    val response = api.authorSummary(range, handle)
    // Built the same way as in readStoredInsights, so getAuthorInsights finds what this method
    // saves.
    val key = this.prompt.buildPromptKey(response.person.id, range)

    // floorMod keeps the index in 0..63 even for negative hash codes, e.g. -1 gives 63 where %
    // would give -1.
    val stored = locks[Math.floorMod("$path|$key".hashCode(), PATH_LOCKS)].withLock {
      val cached = runInterruptible(Dispatchers.IO) {
        readStoredInsightsByKey(path, key)
      }
      // A cached entry is reused only when both the summary hash and the normalized prompt match;
      // a writer that waited on the lock can therefore pick up an entry just saved by another
      // writer.
      cached?.takeIf { it.hash == summary.hash && it.prompt == cleanPrompt } ?: run {

        val span = telemetry.begin(
          Work(
            id = "dashboard-insights",
            title = "Insights for ${summary.name}",
            subject = path.toString(),
            link = Link.dashboard(),
          ),
        )
        val fresh = try {
          val generated = InsightWriter(ai)
            .writeInsights(summary, cleanPrompt)
            ?: throw ApiException(
              "DASHBOARD_INSIGHTS_UNREADABLE",
              "The model's answer could not be checked against the facts. Try again.",
              status = 502,
            )
          val written = StoredInsights(
            hash = summary.hash,
            headline = generated.headline,
            insights = generated.insights,
            model = ai.settings().lightModel ?: ai.settings().model,
            writtenAt = clock(),
            prompt = cleanPrompt,
          )

          span.complete("${written.insights.size} insights.")
          written
        } catch (error: CancellationException) {
          span.cancel()
          throw error
        } catch (error: InterruptedException) {
          span.cancel()
          throw error
        } catch (error: Throwable) {
          span.fail(ErrorClassifier.classify(error))
          throw error
        }
        // Saved after the span completes but still inside the lock, so waiting writers see the new
        // entry.
        runInterruptible(Dispatchers.IO) {
          saveInsights(path, key, fresh)
        }
        fresh
      }
    }

    return buildResponse(response, summary, stored)
  }

  private fun buildResponse(
    response: AuthorSummaryResponse,
    summary: Summary,
    stored: StoredInsights?,
  ): AuthorInsightsResponse {
    // describeStatus gets null when nothing is stored, true when the stored hash matches the
    // current summary, and false when it is stale.
    val status = prompt.describeStatus(stored?.let { it.hash == summary.hash })
    return AuthorInsightsResponse(
      covers = response.covers,
      person = response.person,
      status = status,
      headline = stored?.headline,
      insights = stored?.insights ?: emptyList(),
      model = stored?.model,
      generatedAt = stored?.writtenAt,
      prompt = stored?.prompt,
    )
  }

  /**
   * Inside coroutineScope a failure in any request cancels the others and propagates; teamSize
   * asks for one author only to read the total count.
   */
  private suspend fun fetchAuthorData(range: DashboardRange, handle: String): Summary = coroutineScope {
    val summary = async { api.authorSummary(range, handle) }
    val rhythm = async { api.authorRhythm(range, handle) }
    val footprint = async { api.authorFootprint(range, handle) }
    val work = async { api.authorWork(range, handle) }
    val impact = async { api.authorImpact(range, handle) }
    val collaborators = async { api.authorCollaborators(range, handle) }
    val teamSize = async { api.authors(range, limit = 1).total }
    Summary.build(
      summary = summary.await(),
      rhythm = rhythm.await(),
      footprint = footprint.await(),
      work = work.await(),
      impact = impact.await(),
      collaborators = collaborators.await(),
      peopleCount = teamSize.await(),
    )
  }

  private fun readStoredInsights(
    path: Path,
    response: AuthorSummaryResponse,
    range: DashboardRange,
  ): StoredInsights? {
    return cache.get(path.toString(), prompt.buildPromptKey(response.person.id, range))
  }

  private fun readStoredInsightsByKey(path: Path, key: String): StoredInsights? = cache.get(path.toString(), key)

  private fun saveInsights(path: Path, key: String, insights: StoredInsights) {
    cache.put(path.toString(), key, insights)
  }

  companion object {
    private const val PATH_LOCKS = 64
  }
}
