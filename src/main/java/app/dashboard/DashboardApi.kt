package app.dashboard

import com.altatix.client.request.AuthorChatTurn
import com.altatix.client.request.ChatAbout
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AuthorChatResponse
import com.altatix.client.response.dashboard.AuthorCollaboratorsResponse
import com.altatix.client.response.dashboard.AuthorCommitsResponse
import com.altatix.client.response.dashboard.AuthorCompareResponse
import com.altatix.client.response.dashboard.AuthorFootprintResponse
import com.altatix.client.response.dashboard.AuthorImpactResponse
import com.altatix.client.response.dashboard.AuthorInsightsResponse
import com.altatix.client.response.dashboard.AuthorReviewResponse
import com.altatix.client.response.dashboard.AuthorReworkResponse
import com.altatix.client.response.dashboard.AuthorRhythmResponse
import com.altatix.client.response.dashboard.AuthorScoresResponse
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import com.altatix.client.response.dashboard.AuthorWorkResponse
import com.altatix.client.response.dashboard.AuthorsResponse
import com.altatix.client.response.dashboard.CodebaseAgeResponse
import com.altatix.client.response.dashboard.CodebaseAreasResponse
import com.altatix.client.response.dashboard.CodebaseCommitSizesResponse
import com.altatix.client.response.dashboard.CodebaseContributorsResponse
import com.altatix.client.response.dashboard.CodebaseCouplingResponse
import com.altatix.client.response.dashboard.CodebaseHotSpotsResponse
import com.altatix.client.response.dashboard.CodebaseOwnershipResponse
import com.altatix.client.response.dashboard.CodebasePulseResponse
import com.altatix.client.response.dashboard.CodebaseQuadrantResponse
import com.altatix.client.response.dashboard.CodebaseRhythmResponse
import com.altatix.client.response.dashboard.CodebaseRiskResponse
import com.altatix.client.response.dashboard.CodebaseTestsResponse
import com.altatix.client.response.dashboard.CodebaseTreemapResponse
import com.altatix.client.response.dashboard.CodebaseWorkMixResponse
import com.altatix.client.response.dashboard.CommitDetailResponse
import com.altatix.client.response.dashboard.DashboardBranchesResponse
import com.altatix.client.response.dashboard.GitHubAccountResponse
import com.altatix.client.response.dashboard.TeamResponse
import com.altatix.client.response.dashboard.TeamScoresResponse
import com.altatix.dashboard.DashboardRange
import kotlinx.coroutines.flow.Flow

/**
 * The dashboard's data-access seam: the UI calls these to fetch each slice on demand.
 */
interface DashboardApi {
    /**
     * The empty companion lets callers attach factory or helper functions as extensions on
     * DashboardApi.Companion.
     */
    companion object {}

    /** The range-independent branch listing of the active repo. */
    suspend fun branches(): DashboardBranchesResponse

    /** Picks the branch every card counts; null or blank goes back to the trunk. Returns the new listing. */
    suspend fun selectBranch(branch: String?): DashboardBranchesResponse

    /** Codebase pulse for the [range] window. */
    suspend fun pulse(range: DashboardRange): CodebasePulseResponse

    /** Hot-spot files; [limit] caps how many come back, the response carries the trimmed count. */
    suspend fun hotSpots(range: DashboardRange, limit: Int = 15): CodebaseHotSpotsResponse

    suspend fun areas(range: DashboardRange): CodebaseAreasResponse

    suspend fun ownership(range: DashboardRange): CodebaseOwnershipResponse

    suspend fun tests(range: DashboardRange): CodebaseTestsResponse

    /**
     * Defaults to 24 entries, above the hot-spot default of 15.
     */
    suspend fun contributors(range: DashboardRange, limit: Int = 24): CodebaseContributorsResponse

    suspend fun rhythm(range: DashboardRange): CodebaseRhythmResponse

    suspend fun quadrant(range: DashboardRange): CodebaseQuadrantResponse

    /**
     * Unlike hotSpots and contributors, coupling has no default limit, so every caller must pass
     * one.
     */
    suspend fun coupling(range: DashboardRange, limit: Int): CodebaseCouplingResponse

    suspend fun treemap(range: DashboardRange): CodebaseTreemapResponse

    suspend fun age(range: DashboardRange): CodebaseAgeResponse

    suspend fun risk(range: DashboardRange): CodebaseRiskResponse

    suspend fun workMix(range: DashboardRange): CodebaseWorkMixResponse

    suspend fun commitSizes(range: DashboardRange): CodebaseCommitSizesResponse

    /** The author's avatar image; null unless overridden. */
    suspend fun authorAvatar(range: DashboardRange, author: String): AvatarImage? =
        null

    /** The author's GitHub login and where it came from; an empty response unless overridden. */
    suspend fun teamAccountSources(range: DashboardRange, author: String): GitHubAccountResponse =
        GitHubAccountResponse()

    /** Adopts [login] for the author (null or blank drops it), then reads it back; an empty response unless overridden. */
    suspend fun accountOf(
        range: DashboardRange,
        author: String,
        login: String?
    ): GitHubAccountResponse =
        GitHubAccountResponse()

    // ---- Author dashboard endpoints. ----

    /** The roster; [filter] narrows it. */
    suspend fun authors(
        range: DashboardRange,
        filter: String = "",
        limit: Int = 50
    ): AuthorsResponse

    /**
     * Unlike authorImpact and authorCollaborators, these per-author calls require a non-null
     * author.
     */
    suspend fun authorSummary(range: DashboardRange, author: String): AuthorSummaryResponse

    suspend fun authorRhythm(range: DashboardRange, author: String): AuthorRhythmResponse

    suspend fun authorFootprint(range: DashboardRange, author: String): AuthorFootprintResponse

    suspend fun authorWork(range: DashboardRange, author: String): AuthorWorkResponse

    /**
     * The author may be null and is null by default; limit defaults to 15.
     */
    suspend fun authorImpact(
        range: DashboardRange,
        author: String? = null,
        limit: Int = 15
    ): AuthorImpactResponse

    /**
     * Same shape as authorImpact, with a smaller default limit of 8.
     */
    suspend fun authorCollaborators(
        range: DashboardRange,
        author: String? = null,
        limit: Int = 8
    ): AuthorCollaboratorsResponse

    /** One page ([limit] from [offset]) of an author's commits, narrowed by the given filters. */
    suspend fun authorCommits(
        range: DashboardRange,
        author: String,
        offset: Int,
        limit: Int,
        dir: String?,
        query: String?,
        kind: String?
    ): AuthorCommitsResponse

    /**
     * Picks a commit by a prefix of its hash; [dirCap] caps the files listed.
     */
    suspend fun commitDetail(
        range: DashboardRange,
        sha: String,
        dirCap: Int
    ): CommitDetailResponse

    /**
     * The stored insights and their state; authorInsightsFor writes them, with an optional prompt.
     */
    suspend fun authorInsights(
        range: DashboardRange,
        author: String,
    ): AuthorInsightsResponse

    /** Writes [authorInsights] anew; [prompt], when given, steers them. */
    suspend fun authorInsightsFor(
        range: DashboardRange,
        author: String,
        prompt: String?,
    ): AuthorInsightsResponse

    /** A chat turn answering [question]; the history rides in with each request. */
    suspend fun authorChat(
        range: DashboardRange,
        author: String,
        question: String,
        turns: List<AuthorChatTurn>,
        about: List<ChatAbout>,
    ): AuthorChatResponse

    /**
     * [limit] caps the reworked commits listed.
     */
    suspend fun authorRework(
        range: DashboardRange,
        author: String,
        limit: Int
    ): AuthorReworkResponse

    suspend fun authorScores(range: DashboardRange, author: String): AuthorScoresResponse

    /** Side-by-side scorecards of [author] and [other]. */
    suspend fun authorCompare(
        range: DashboardRange,
        author: String,
        other: String,
    ): AuthorCompareResponse

    /**
     * Takes the member list directly rather than a team name.
     */
    suspend fun team(range: DashboardRange, members: List<String>): TeamResponse

    suspend fun teamScores(range: DashboardRange, members: List<String>): TeamScoresResponse

    /**
     * The stored review, without starting one; authorReviewFor runs one.
     */
    suspend fun authorReview(range: DashboardRange, author: String): AuthorReviewResponse

    /** Runs [authorReview] and waits for it; [focus] steers it, [force] reviews again even when nothing changed. */
    suspend fun authorReviewFor(
        range: DashboardRange,
        author: String,
        focus: String?,
        force: Boolean,
    ): AuthorReviewResponse

    /**
     * Takes the same arguments as authorReviewFor but starts the review in the background and
     * returns its run id.
     */
    suspend fun authorNarrative(
        range: DashboardRange,
        author: String,
        focus: String?,
        force: Boolean,
    ): String

    /**
     * Takes the same arguments as authorChat but answers as a background run and returns its run
     * id; the whole turn history is still sent with every call.
     */
    suspend fun authorNarrativeChat(
        range: DashboardRange,
        author: String,
        question: String,
        turns: List<AuthorChatTurn>,
        about: List<ChatAbout>,
    ): String

    /**
     * Event stream of the run [runId], tailed after [after]. Each emission is the watermark
     * plus the event.
     */
    fun agentEvents(runId: String, after: Long): Flow<Pair<Long, AgentEvent>>
}
