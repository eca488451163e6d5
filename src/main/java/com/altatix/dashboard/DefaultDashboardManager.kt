/*
 * Serves the dashboard API for the folder open in the workspace. It finds the Git repositories
 * under that folder and walks each one's history for the requested range on its chosen branch,
 * then merges the histories into one counted DashboardBuilder. Every card is derived from that
 * builder. The merged history sits in a cache keyed by branch, head, start, local day and user.
 * Cards sit in a second cache whose keys add the code map's revision and instance, the card name
 * and the request parameters. Heavier cards share a cached DashboardContext that holds the rework
 * and score analyses. AI insights, reviews and chats are handed to helper services, which call
 * back here for the folder, authors, card context and file text. Closing cancels the shared
 * coroutine scope.
 */
package com.altatix.dashboard

import com.altatix.cache.CacheReport
import com.altatix.cache.MemoryPolicy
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
import com.altatix.client.response.dashboard.Person
import com.altatix.client.response.dashboard.TeamResponse
import com.altatix.client.response.dashboard.TeamScoresResponse
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.avatar.GitHubAccounts
import com.altatix.git.GitUser
import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitHistory
import com.altatix.git.history.GitHistoryCache
import com.altatix.git.scope.GitScope
import app.dashboard.AiHandle
import app.dashboard.ApiException
import app.dashboard.AreaAggregator
import app.AreaIndex
import app.dashboard.AsyncCache
import app.dashboard.AuthorChatService
import app.dashboard.AuthorCompare
import app.dashboard.AuthorFootprints
import app.dashboard.AuthorHistory
import app.dashboard.AuthorImpactBuilder
import app.dashboard.AuthorInsightsService
import app.dashboard.AuthorReviewService
import app.dashboard.AuthorRhythmBuilder
import app.dashboard.AuthorDashboard
import app.dashboard.AuthorSearcher
import app.dashboard.AuthorSummaryBuilder
import app.dashboard.AuthorWorkBuilder
import app.dashboard.AvatarImage
import app.dashboard.AvatarSource
import app.dashboard.CacheBuilder
import app.dashboard.CodebaseAgeBuilder
import app.dashboard.CodebaseHotSpots
import app.dashboard.CodebasePulseMapper
import app.dashboard.CodebaseRhythmMapper
import app.dashboard.CodebaseRiskCalculator
import app.dashboard.CodebaseTestsMapper
import app.dashboard.CodebaseTreemapBuilder
import app.dashboard.CollaboratorAnalyzer
import app.dashboard.CommitClassifier
import app.dashboard.CommitResponses
import app.dashboard.CommitSizeBuilder
import app.dashboard.ContributorsReport
import app.dashboard.CouplingAnalyzer
import app.dashboard.DashboardApi
import app.dashboard.DashboardBuilder
import app.dashboard.DashboardContext
import app.dashboard.DashboardPrompt
import app.dashboard.DashboardSource
import app.dashboard.DataSource
import app.dashboard.GitCommitsCache
import app.dashboard.GitHubAccountResolver
import app.GitHubAvatarSource
import app.dashboard.GitRepository
import app.GitScopeIndex
import app.HistoryStore
import app.dashboard.HttpStatusException
import app.dashboard.MetricSink
import app.dashboard.OwnershipCalculator
import app.dashboard.QuadrantCalculator
import app.dashboard.ReworkAnalyzer
import app.dashboard.TaskTracker
import app.dashboard.TeamResponseBuilder
import app.dashboard.TeamScoreBuilder
import app.dashboard.TreeClient
import app.dashboard.TurnStore
import app.dashboard.AgentRunner
import app.dashboard.WorkMixBuilder

import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible

/**
 * The optional collaborators switch features on. Without a CacheBuilder there is no commit store,
 * so histories use HistoryStore.none(). Without a MetricSink no cache is registered for reporting.
 * The default remote and user lambdas open the repository on every call and close it again through
 * use.
 */
class DefaultDashboardManager(
    private val workspace: TreeClient,
    private val codemap: DashboardSource,
    private val repositories: DataSource,
    private val notifier: TaskTracker = TaskTracker.none(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    models: AiHandle? = null,
    disk: CacheBuilder? = null,
    registry: MetricSink? = null,
    turnStore: TurnStore? = null,
    avatarSource: AvatarSource = GitHubAvatarSource(),
    private val accounts: GitHubAccounts = GitHubAccounts(null),
    sharedHistories: GitHistoryCache? = null,
    private val scopes: GitScopeIndex = GitScopeIndex(),
    private val remote: (Path) -> String? = { path -> repositories.open(path)?.use { repository -> repository.remoteUrl() } },
    private val user: (Path) -> GitUser? = { path -> repositories.open(path)?.use { repository -> repository.user() } },
) : AutoCloseable, DashboardApi {

    /** The branch chosen per repository root, lost when the server stops. */
    private val branchByRoot = ConcurrentHashMap<String, String>()

    companion object Defaults {
        // Ten minutes, the time-to-live shared by the counted-history cache and the card cache.
        val defaultTtl: Duration = Duration.ofMinutes(10)

        // The Git identity is kept only a minute, so a changed user.email shows up soon even while
        // the history is unchanged.
        private val identityTtl: Duration = Duration.ofSeconds(60)

        // The only values authorCommits accepts for its kind filter; anything else is rejected
        // with a 400 that lists these three.
        private val cardKinds = setOf("ai", "fix", "reworked")
    }

    // The caches and runners built below are given this scope. SupervisorJob keeps one failed
    // child from cancelling its siblings, and Dispatchers.IO suits the blocking Git work. close()
    // cancels it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** File-backed store for walked histories, present only when a disk is given. */
    private val disk = disk?.let { GitCommitsCache.create(it) }

    // In property initializers the constructor parameter named disk shadows the property, so
    // this.disk is needed here to reach the commits store. When a GitHistoryCache is shared in,
    // the walked histories live in that instance rather than in one built on this scope.
    private val historyCache: GitHistoryCache = sharedHistories ?: GitHistoryCache(
        scope = scope,
        repositories = repositories,
        store = this.disk?.let { store -> GitCommitsCache(store) } ?: HistoryStore.none(),
        onProgress = { folder, _ -> notifier.changed(folder) },
    )

    // Here disk is the constructor's CacheBuilder, not the commits store built above.
    private val lineages = Lineages(scope, repositories, disk, notifier)

    // The day field makes a cached history roll over at local midnight even when head and since
    // are unchanged. The you field keeps builders apart for different Git users.
    private data class CountedKey(
        val root: String,
        val head: String?,
        val since: Long?,
        val day: LocalDate,
        val you: String?,
    )

    /** Caches a missing identity as well as a found one. */
    private class UserBox(val user: GitUser?)

    // Holds the merged, counted histories, bounded by 16 and the default time-to-live. Cards
    // rebuilt from the same key reuse one builder instead of recounting it.
    private val countedCache = AsyncCache<CountedKey, DashboardBuilder>(
        scope,
        MemoryPolicy(16L, defaultTtl),
    )

    // One cache for every card type: values are typed Any?, and the card name and params in
    // CardKey keep the different responses apart.
    private val cardCache = AsyncCache<CardKey, Any?>(
        scope,
        MemoryPolicy(512L, defaultTtl),
    )

    // Keyed by the first repository's folder path, with the identity wrapped in a UserBox. A
    // lookup that found no user is therefore cached as well and is not retried for a minute.
    private val identityCache = AsyncCache<String, UserBox>(
        scope,
        MemoryPolicy(8L, ttl = identityTtl),
    )

    // Receives the constructor's CacheBuilder, the same shadowing as lineages, together with the
    // remote-URL lambda and the clock.
    private val avatars = GitHubAccountResolver(scope, avatarSource, disk, accounts, remote, clock)

    private val turns = AgentRunner(scope, turnStore, clock)

    // The prompt builder gets function references rather than this object. It can ask for the
    // folder, the card context, an author, a file at a revision and the scope id, without seeing
    // the caches.
    private val prompts = DashboardPrompt(
        workspace,
        models,
        ::requireFolder,
        ::loadCardContext,
        ::findAuthor,
        ::readFileAt,
        ::scopeId,
    )

    // Passes this manager as an argument, so insights can read cards through the same cached API
    // methods.
    private val insights = AuthorInsightsService(prompts, this, disk, notifier, clock)

    private val reviews = AuthorReviewService(prompts, turns, turnStore, disk, notifier, clock)

    private val authorChats = AuthorChatService(prompts, turns, notifier)

    // markInterrupted runs once, during construction, before any request can start a new agent
    // run.
    init {
        turns.markInterrupted()
        registry?.let { sink ->
            sink.register(
                "git-history",
                {
                    // The history cache is reported through a lambda, so its size is read each
                    // time the sink asks. The second lambda lets the sink clear the walked
                    // histories.
                    CacheReport(
                        "git-history",
                        "memory",
                        historyCache.size(),
                        limit = historyCache.capacity().toLong(),
                        note = "one per folder and branch \u00b7 idle " +
                            MetricSink.formatDuration(GitHistoryCache.idleTimeout()),
                    )
                },
                { historyCache.clear() },
            )
            sink.register("git-identity", identityCache)
            sink.register("dashboard-ranges", countedCache)
            sink.register("dashboard-cards", cardCache)
            // Optional stores are registered only when they exist, which depends on a CacheBuilder
            // being given.
            this.disk?.let { sink.register(it) }
            insights.insightsStore?.let { sink.register(it) }
            sink.register("github-avatar-lookups", avatars.cache)
            avatars.avatarStore?.let { sink.register(it) }
            avatars.loginStore?.let { sink.register(it) }
            sink.register("dashboard-lineage", lineages.memoryTier)
            lineages.diskCache?.let { sink.register(it) }
            reviews.reviewsStore?.let { sink.register(it) }
        }
    }

    // ---------- branches ----------

    override suspend fun branches(): DashboardBranchesResponse {
        // With several repositories, or none singled out, there is no single branch list. The
        // response is then empty, with null chosen, trunk and current branch.
        val folder = loadRootFolder()
            ?: return DashboardBranchesResponse(emptyList(), null, null, null)
        // runInterruptible moves the blocking repository work onto IO. A null from open means the
        // folder is not a Git repository.
        return runInterruptible(Dispatchers.IO) {
            repositories.open(folder)?.use { repository -> branchesOf(folder, repository) }
        } ?: throw ApiException(
            "DASHBOARD_NOT_A_REPOSITORY",
            "This folder is not in a Git repository, so there is no history to count.",
        )
    }

    override suspend fun selectBranch(branch: String?): DashboardBranchesResponse {
        // Choosing a branch needs exactly one repository, so the multi-repository case is a 409
        // conflict rather than a bad request.
        val folder = loadRootFolder()
            ?: throw ApiException(
                "DASHBOARD_UNKNOWN_BRANCH",
                "All repositories are counted, each from its main line. Choose one repository to pick its branch.",
                409,
            )
        // A null or blank name becomes "", which clears the choice below.
        val wanted = branch?.trim() ?: ""
        return runInterruptible(Dispatchers.IO) {
            repositories.open(folder)?.use { repository ->
                // An empty name goes back to the repository's own trunk.
                if (wanted.isEmpty()) {
                    branchByRoot.remove(folder.toString())
                } else {
                    // The name is checked against the live branch list. An unknown name is a 400,
                    // and the stored choice is left untouched.
                    if (wanted !in repository.branches()) {
                        throw ApiException("DASHBOARD_UNKNOWN_BRANCH", "No branch called $wanted here.", 400)
                    }
                    // Keyed by the folder's string form, the same key loadScoped uses through
                    // chosenBranch(part.folder, …). The next history load therefore walks this
                    // branch.
                    branchByRoot[folder.toString()] = wanted
                }
                branchesOf(folder, repository)
            }
        } ?: throw ApiException(
            "DASHBOARD_NOT_A_REPOSITORY",
            "This folder is not in a Git repository, so there is no history to count.",
        )
    }

    /** The trunk first, then every other branch. */
    private fun branchesOf(root: Path, repository: GitRepository): DashboardBranchesResponse {
        // For example, with branches [dev, main, fix] and trunk main, the order is [main, dev,
        // fix]. listOfNotNull drops a null trunk, so the list is then just the branches.
        val branches = repository.branches()
        val trunk = repository.trunk()
        val ordered = listOfNotNull(trunk) + branches.filter { it != trunk }
        val chosen = chosenBranch(root, repository, branches, trunk)
        return DashboardBranchesResponse(ordered, chosen, trunk, repository.currentBranch())
    }

    /** The chosen branch while it still exists, else the trunk. */
    private fun chosenBranch(
        root: Path,
        repository: GitRepository,
        branches: List<String> = repository.branches(),
        trunk: String? = repository.trunk(),
    ): String? = branchByRoot[root.toString()]?.takeIf { it in branches } ?: trunk

    // ---------- summary cards ----------

    override suspend fun pulse(range: DashboardRange): CodebasePulseResponse =
        cached("pulse", range, "") { builder -> CodebasePulseMapper.build(builder) }

    // The limit goes into the card's params, so each page size is cached apart. Cards built
    // through cachedCardWithMap also key on the code map, while cached ones key on the history
    // alone.
    override suspend fun hotSpots(range: DashboardRange, limit: Int): CodebaseHotSpotsResponse =
        cachedCardWithMap("hot-spots", range, limit.toString()) { builder, map ->
            CodebaseHotSpots.hotSpots(builder, map, limit)
        }

    override suspend fun areas(range: DashboardRange): CodebaseAreasResponse =
        cachedCardWithMap("areas", range, "", AreaAggregator::buildResponse)

    override suspend fun ownership(range: DashboardRange): CodebaseOwnershipResponse =
        cachedCardWithMap("ownership", range, "", OwnershipCalculator::buildOwnership)

    override suspend fun tests(range: DashboardRange): CodebaseTestsResponse =
        cachedCardWithMap("tests", range, "", CodebaseTestsMapper::build)

    override suspend fun commitSizes(range: DashboardRange): CodebaseCommitSizesResponse =
        cached("commit-sizes", range, "") { builder -> CommitSizeBuilder.buildResponse(builder) }

    override suspend fun contributors(range: DashboardRange, limit: Int): CodebaseContributorsResponse =
        cached("contributors", range, limit.toString()) { builder -> ContributorsReport.build(builder, limit) }

    override suspend fun rhythm(range: DashboardRange): CodebaseRhythmResponse =
        cached("rhythm", range, "") { builder -> CodebaseRhythmMapper.build(builder) }

    override suspend fun quadrant(range: DashboardRange): CodebaseQuadrantResponse =
        cachedCardWithMap("quadrant", range, "") { builder, map -> QuadrantCalculator.buildQuadrant(builder, map) }

    override suspend fun coupling(range: DashboardRange, limit: Int): CodebaseCouplingResponse =
        cachedCardWithMap("coupling", range, limit.toString()) { builder, map -> CouplingAnalyzer.buildResponse(builder, map, pageSize = limit) }

    override suspend fun treemap(range: DashboardRange): CodebaseTreemapResponse =
        cachedCardWithMap("treemap", range, "", CodebaseTreemapBuilder::buildTreemap)

    /** Always over the whole history; the requested range is not used. */
    override suspend fun age(range: DashboardRange): CodebaseAgeResponse =
        cachedCardWithMap("age", DashboardRange.ALL, "", CodebaseAgeBuilder::buildResponse)

    /** The range's activity is weighed against the whole history. */
    override suspend fun risk(range: DashboardRange): CodebaseRiskResponse {
        // The all-time builder is loaded first, outside the card cache. Both loads go through
        // loadScoped, so each is counted once per key and reused.
        val allTime = loadScoped(DashboardRange.ALL)
        return cachedCardWithMap("risk", range, "") { builder, map ->
            CodebaseRiskCalculator.buildRisk(builder, allTime, map)
        }
    }

    override suspend fun workMix(range: DashboardRange): CodebaseWorkMixResponse =
        cachedCardWithMap("work-mix", range, "", WorkMixBuilder::buildWorkMix)

    override suspend fun authorAvatar(range: DashboardRange, author: String): AvatarImage? {
        // Null when the author is no one in this range.
        val builder = loadScoped(range)
        // The author is looked up in the range's builder, so someone without commits in the range
        // has no avatar here.
        val me = builder.findPerson(author) ?: return null
        // The sha of the first commit in the person's list picks which repository's remote the
        // avatar is resolved against.
        val sha = builder.commitsByKey[me.id]?.firstOrNull()?.sha
        val path = findFolder(builder, sha)
        return avatars.loadAvatar(path, me, sha)
    }

    override suspend fun teamAccountSources(range: DashboardRange, author: String): GitHubAccountResponse {
        val builder = loadScoped(range)
        val person = builder.findPerson(author) ?: return GitHubAccountResponse()
        return avatars.fetchAccount(person)
    }

    override suspend fun accountOf(range: DashboardRange, author: String, login: String?): GitHubAccountResponse {
        // For example, " @octo-cat " becomes "octo-cat". A null login, or one that is empty after
        // trimming, becomes null.
        val adopted = login?.trim()?.removePrefix("@")?.ifEmpty { null }
        // A given login must pass GitHubAccounts.isValidLogin, else the request fails with a 400
        // before any history is loaded.
        if (adopted != null && !GitHubAccounts.isValidLogin(adopted)) {
            throw ApiException(
                "DASHBOARD_BAD_LOGIN",
                "\"$adopted\" is not a GitHub login: letters, digits and single " +
                    "hyphens, at most 39.",
                400,
            )
        }
        val builder = loadScoped(range)
        val person = builder.findPerson(author)
            ?: throw ApiException("DASHBOARD_NO_AUTHOR", "No one called $author committed here.", 404)
        val sha = builder.commitsByKey[person.id]?.firstOrNull()?.sha
        val path = findFolder(builder, sha)
        // Invalidating first drops the cached account for this person and folder. The read-back
        // below then resolves the account again rather than reusing the old answer.
        avatars.invalidate(path, person, adopted)
        // Read back through teamAccountSources(), so the response reflects the login just adopted.
        return teamAccountSources(range, author)
    }

    // ---------- author detail ----------

    override suspend fun authors(range: DashboardRange, filter: String, limit: Int): AuthorsResponse {
        // Only the cache key is trimmed and lowercased; the searcher still receives the raw
        // filter.
        val normalized = filter.trim().lowercase(Locale.ROOT)
        return cached("authors", range, "$normalized\n$limit") { builder ->
            AuthorSearcher.searchAuthors(builder, filter, limit)
        }
    }

    // normalizeLogin in the key lets " Ann " and "ann" share one cached summary. findAuthor still
    // receives the raw value.
    override suspend fun authorSummary(range: DashboardRange, author: String): AuthorSummaryResponse =
        cached("author-summary", range, normalizeLogin(author)) { builder ->
            AuthorSummaryBuilder.buildSummary(findAuthor(builder, author))
        }

    override suspend fun authorRhythm(range: DashboardRange, author: String): AuthorRhythmResponse =
        cached("author-rhythm", range, normalizeLogin(author)) { builder ->
            AuthorRhythmBuilder.buildRhythm(findAuthor(builder, author))
        }

    override suspend fun authorFootprint(range: DashboardRange, author: String): AuthorFootprintResponse =
        cachedCardWithMap("author-footprint", range, normalizeLogin(author)) { builder, map ->
            AuthorFootprints.authorFootprint(findAuthor(builder, author), map)
        }

    override suspend fun authorWork(range: DashboardRange, author: String): AuthorWorkResponse =
        cachedCardWithMap("author-work", range, normalizeLogin(author)) { builder, map ->
            AuthorWorkBuilder.buildAuthorWork(findAuthor(builder, author), map)
        }

    // A null author is normalized to "" in the key and passed unchanged to findAuthor.
    override suspend fun authorImpact(range: DashboardRange, author: String?, limit: Int): AuthorImpactResponse =
        cachedCardWithMap("author-impact", range, "${normalizeLogin(author)}\n$limit") { builder, map ->
            AuthorImpactBuilder.buildImpact(findAuthor(builder, author), map, limit)
        }

    override suspend fun authorCollaborators(range: DashboardRange, author: String?, limit: Int): AuthorCollaboratorsResponse =
        cachedCardWithMap("author-collaborators", range, "${normalizeLogin(author)}\n$limit") { builder, map ->
            CollaboratorAnalyzer.findCollaborators(findAuthor(builder, author), map, limit)
        }

    override suspend fun authorCommits(
        range: DashboardRange,
        author: String,
        offset: Int,
        limit: Int,
        dir: String?,
        query: String?,
        kind: String?,
    ): AuthorCommitsResponse {
        // The dir loses leading and trailing slashes, so "/src/app/" becomes "src/app". An empty
        // query becomes null, and a kind such as " AI " becomes "ai".
        val wantedDir = dir?.trim('/')
        val wantedQuery = query?.trim()?.ifEmpty { null }
        val wantedKind = kind?.trim()?.lowercase(Locale.ROOT)?.ifEmpty { null }
        // The kind is validated before any history is loaded, so a bad kind costs no Git work.
        if (wantedKind != null && !cardKinds.contains(wantedKind)) {
            throw ApiException(
                "DASHBOARD_UNKNOWN_CARD",
                "No such kind of commit: $wantedKind. Use ${cardKinds.joinToString(", ")}.",
                400,
            )
        }
        // Without a filter the plain list needs neither the code map nor the card context.
        if (wantedDir == null && wantedQuery == null && wantedKind == null) {
            // This key holds only author, offset and limit, and it lives under a card name apart
            // from the filtered lists.
            val key = "${normalizeLogin(author)}\n$offset\n$limit"
            return cached("author-commits", range, key) { builder ->
                CommitResponses.listAuthorCommits(findAuthor(builder, author), limit = limit, offset = offset)
            }
        }
        // Absent filters appear as the text "null" in this key. The key stays unique per
        // combination of dir, query and kind.
        val key = "${normalizeLogin(author)}\n$offset\n$limit\n$wantedDir\n$wantedQuery\n$wantedKind"
        // Reworked commits are known only to the card context's rework analysis.
        if (wantedKind == "reworked") {
            // The rework analysis exists only in the card context, so this branch keys on the
            // context's data and code map key instead of going through cachedCardWithMap.
            val context = loadCardContext(range)
            val cardKey = buildCardKey(context.data, context.codeMapKey, "author-commits-of", key)
            return cachedCard(cardKey) {
                val areas = AreaIndex.of(context.codeMap)
                // A commit passes when its rework stats count at least one reworked file and it
                // also matches the dir and query filters. A commit missing from fileStats counts
                // as 0.
                CommitResponses.listAuthorCommits(findAuthor(context.data, author), limit = limit, offset = offset) { commit ->
                    (context.rework.fileStats[commit.sha]?.reworked ?: 0) > 0 &&
                        matches(commit, areas, wantedDir, wantedQuery)
                }
            }
        }
        // The ai and fix kinds are decided from the commit alone, through CommitClassifier. A null
        // kind keeps every commit that matches the dir and query.
        return cachedCardWithMap("author-commits-of", range, key) { builder, map ->
            val areas = AreaIndex.of(map)
            CommitResponses.listAuthorCommits(findAuthor(builder, author), limit = limit, offset = offset) { commit ->
                matches(commit, areas, wantedDir, wantedQuery) && (
                    wantedKind == null ||
                        wantedKind == "ai" && CommitClassifier.agentName(commit) != null ||
                        wantedKind == "fix" && CommitClassifier.isFixCommit(commit)
                    )
            }
        }
    }

    /** Whether [commit] touches the area [dir] and the exact file [path], each when given. */
    private fun matches(commit: GitCommit, areas: AreaIndex, dir: String?, path: String?): Boolean {
        // The dir is compared with the area that AreaIndex assigns to each file's current path, so
        // a commit matches only through files inside that area.
        if (dir != null && commit.files.none { areas.areaOf(it.pathNow) == dir }) {
            return false
        }
        // The query is compared for equality with a file's current path, not searched as a
        // substring.
        if (path != null && commit.files.none { it.pathNow == path }) {
            return false
        }
        return true
    }

    override suspend fun commitDetail(range: DashboardRange, sha: String, dirCap: Int): CommitDetailResponse {
        // The sha is trimmed and lowercased before prefix matching.
        val clean = sha.trim().lowercase(Locale.ROOT)
        if (clean.length < 6) {
            throw ApiException(
                "DASHBOARD_NO_COMMIT",
                "Give at least 6 characters of the commit's sha.",
                400,
            )
        }
        // The dirCap joins the prefix in the key, so the same commit shown with a different cap is
        // cached apart.
        return cached("commit", range, "$clean\n$dirCap") { builder ->
            val found = builder.commits.filter { it.sha.startsWith(clean) }
            // Only commits of the requested range are searched. No match, or a prefix shared by
            // several commits, both give a 404 whose message tells the two cases apart.
            val commit = found.singleOrNull()
                ?: throw ApiException(
                    "DASHBOARD_NO_COMMIT",
                    if (found.isEmpty()) {
                        "No commit of this range starts with $clean."
                    } else {
                        "${found.size} commits start with $clean: give more of the sha."
                    },
                    404,
                )
            CommitResponses.toCommitDetail(builder, commit, dirCap)
        }
    }

    override suspend fun authorInsights(range: DashboardRange, author: String): AuthorInsightsResponse =
        insights.getAuthorInsights(range, author)

    override suspend fun authorInsightsFor(range: DashboardRange, author: String, prompt: String?): AuthorInsightsResponse =
        insights.writeAuthorInsights(range, author, prompt)

    override suspend fun authorChat(
        range: DashboardRange,
        author: String,
        question: String,
        turns: List<AuthorChatTurn>,
        about: List<ChatAbout>,
    ): AuthorChatResponse = authorChats.answerAuthor(range, author, question, turns, about)

    // Rework is computed once per card context. The cached card only picks out this author's part,
    // up to limit entries.
    override suspend fun authorRework(range: DashboardRange, author: String, limit: Int): AuthorReworkResponse {
        val context = loadCardContext(range)
        val key = buildCardKey(context.data, context.codeMapKey, "author-rework", "${normalizeLogin(author)}\n$limit")
        return cachedCard(key) {
            context.rework.buildAuthorResponse(findAuthor(context.data, author), limit)
        }
    }

    override suspend fun authorScores(range: DashboardRange, author: String): AuthorScoresResponse {
        val context = loadCardContext(range)
        val key = buildCardKey(context.data, context.codeMapKey, "author-scores", normalizeLogin(author))
        return cachedCard(key) {
            context.scores.buildResponse(findAuthor(context.data, author))
        }
    }

    // A blank comparison target is refused before the card context is loaded.
    override suspend fun authorCompare(range: DashboardRange, author: String, against: String): AuthorCompareResponse {
        if (against.isBlank()) throw ApiException("DASHBOARD_NO_AUTHOR", "Say who to compare with.", 400)
        val context = loadCardContext(range)
        val key = buildCardKey(
            context.data, context.codeMapKey, "author-compare",
            "${normalizeLogin(author)}\n${normalizeLogin(against)}",
        )
        return cachedCard(key) {
            AuthorCompare.compareAuthors(
                context.data,
                context.codeMap,
                context.rework,
                context.scores,
                findAuthor(context.data, author),
                findAuthor(context.data, against),
            )
        }
    }

    // ---------- team composition ----------

    override suspend fun team(range: DashboardRange, members: List<String>): TeamResponse {
        // Members are normalized and joined in the given order, so the same people listed in
        // another order are cached as a separate card.
        val key = members.joinToString("\n") { normalizeLogin(it) }
        return cachedCardWithMap("team", range, key) { builder, map ->
            TeamResponseBuilder.buildTeamResponse(builder, map, resolvePeople(builder, members))
        }
    }

    override suspend fun teamScores(range: DashboardRange, members: List<String>): TeamScoresResponse {
        val context = loadCardContext(range)
        val key = members.joinToString("\n") { normalizeLogin(it) }
        val cardKey = buildCardKey(context.data, context.codeMapKey, "team-scores", key)
        return cachedCard(cardKey) {
            TeamScoreBuilder.build(
                context.data,
                context.rework,
                context.scores,
                resolvePeople(context.data, members),
            )
        }
    }

    /**
     * Empty means the range's six top people; otherwise each entry is resolved as a single
     * author is, and names that resolve to one person count once.
     */
    private fun resolvePeople(builder: DashboardBuilder, members: List<String>): List<Person> {
        // Trimming and distinct are case-sensitive. ["ann", "Ann "] gives ["ann", "Ann"], two
        // requests that may then resolve to one person and collapse below.
        val requested = members.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // The cap of 12 counts distinct names before they are resolved, so 13 names for fewer
        // people are still refused.
        if (requested.size > 12) {
            throw ApiException(
                "DASHBOARD_TOO_MANY",
                "Compare at most 12 people at once.",
                400,
            )
        }
        if (requested.isEmpty()) {
            // Takes the builder's first six persons in the order the builder keeps them.
            return builder.persons.take(6)
        }
        // Each name goes through findAuthor, so one unknown name fails the whole request with a
        // 404. distinctBy keeps the first entry for each person id.
        return requested.map { findAuthor(builder, it).author }
            .distinctBy { it.id }
    }

    // ---------- agent review ----------

    override suspend fun authorReview(range: DashboardRange, author: String): AuthorReviewResponse =
        reviews.loadAuthorReview(range, author)

    override suspend fun authorReviewFor(
        range: DashboardRange,
        author: String,
        focus: String?,
        force: Boolean,
    ): AuthorReviewResponse = reviews.awaitReview(range, author, focus, force)

    override suspend fun authorNarrative(
        range: DashboardRange, author: String, focus: String?, force: Boolean): String =
        reviews.startReview(range, author, focus, force)

    override suspend fun authorNarrativeChat(
        range: DashboardRange,
        author: String,
        question: String,
        turns: List<AuthorChatTurn>,
        about: List<ChatAbout>,
    ): String = authorChats.askAuthor(range, author, question, turns, about)

    // The event stream starts after the given sequence number. An unknown run id yields null from
    // the runner, which becomes a 404 here.
    override fun agentEvents(runId: String, after: Long): Flow<Pair<Long, AgentEvent>> =
        turns.streamEventsFrom(runId, after)
            ?: throw ApiException("DASHBOARD_NO_TURN", "No run $runId.", 404)

    // ---------- internals ----------

    /** The range's counted history joined with the code map, lineage and the analyses built on them. */
    private suspend fun loadCardContext(range: DashboardRange): DashboardContext = coroutineScope {
        // The code map is fetched concurrently with the history load. coroutineScope makes sure a
        // failure in either one cancels the other.
        val loading = async { codemap.current() }
        val builder = loadScoped(range)
        val map = loading.await()
        // Lineage is resolved for the current Git scope against this builder before the context is
        // cached.
        val lineage = lineages.lineagesFor(loadScope(), builder)
        // The identity hash joins the revision, so a new CodeMap instance with the same revision
        // still gets fresh cards.
        val codeMapKey = map.revision() + "#" + System.identityHashCode(map)
        // The context itself is cached as a card named "facts" with empty params, so every card
        // built on one history and map shares one rework analysis.
        val key = buildCardKey(builder, codeMapKey, "facts", "")
        cachedCard(key) {
            val rework = ReworkAnalyzer(builder, lineage, map)
            DashboardContext(builder, map, codeMapKey, lineage, rework, AuthorDashboard(builder, map, rework))
        }
    }

    // A null login becomes "", so a missing author and an empty one share cache keys.
    private fun normalizeLogin(login: String?): String = login?.trim()?.lowercase(Locale.ROOT).orEmpty()

    private fun findAuthor(builder: DashboardBuilder, login: String?): AuthorHistory {
        // The login is first mapped to a person key and then to a person. Any login that resolves
        // to no committer in the range ends in a 404.
        val person = builder.findPerson(resolveAuthorId(builder, login))
            ?: throw ApiException(
                "DASHBOARD_NO_AUTHOR",
                "No one committed in this range.",
                404,
            )
        return AuthorHistory(builder, person)
    }

    /**
     * A bare name is looked up first as a GitHub login, then as a display name compared by
     * letters and digits only. A known identity gives its key; emails, `name:` ids and anything
     * unmatched are returned unchanged.
     */
    private fun resolveAuthorId(builder: DashboardBuilder, login: String?): String? {
        // For example, "@octocat" is looked up as "octocat". An empty name, an email, or a name:
        // id returns the original login untrimmed.
        val name = login?.trim()?.removePrefix("@").orEmpty()
        if (name.isEmpty() || '@' in name || name.startsWith("name:")) return login
        // A key the builder's resolver already knows wins over the account and display-name
        // matches.
        builder.resolver.resolveKey(name)?.let { return it }
        val lower = name.lowercase(Locale.ROOT)
        val who = builder.persons
        // The login each person resolves to through the avatar resolver is compared
        // case-insensitively, and the first match wins.
        val byAccount = who.firstOrNull { avatars.resolveLogin(it)?.lowercase(Locale.ROOT) == lower }
        // When no account matches, display names are compared in compacted form, so "jane-doe"
        // finds "Jane Doe". If nothing matches, the login is returned unchanged for findPerson to
        // try.
        return byAccount?.id
            ?: who.firstOrNull { compactName(it.name) == compactName(lower) }?.id
            ?: login
    }

    // Lowercases and keeps only letters and digits, so "J. Doe-Smith" becomes "jdoesmith".
    private fun compactName(value: String): String =
        value.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /** A card derived from the counted history alone. */
    private suspend fun <T> cached(
        card: String, range: DashboardRange, params: String = "",
        compute: (DashboardBuilder) -> T,
    ): T {
        // No code map is fetched, so these cards do not wait for it, and their key carries a null
        // code map part.
        val builder = loadScoped(range)
        val key = buildCardKey(builder, null, card, params)
        return cachedCard(key) { compute(builder) }
    }

    /** Same, for cards that also read the code map. */
    private suspend fun <T> cachedCardWithMap(
        card: String, range: DashboardRange, params: String = "",
        compute: (DashboardBuilder, CodeMap) -> T,
    ): T = coroutineScope {
        // As in loadCardContext, the code map is fetched alongside the history load.
        val loading = async { codemap.current() }
        val builder = loadScoped(range)
        val map = loading.await()
        // The code map part of the key is the revision joined to the instance's identity hash, the
        // same form loadCardContext builds.
        val key = buildCardKey(builder, map.revision() + "#" + System.identityHashCode(map), card, params)
        cachedCard(key) { compute(builder, map) }
    }

    // The first key part joins the branch, open folder and the scope's repositories. For example,
    // "main@/work/app#api,web". Head, since and the local day of the builder's timestamp follow,
    // so a new commit or a new day misses the cache.
    private fun buildCardKey(
        builder: DashboardBuilder,
        codeMap: String?,
        card: String,
        params: String,
    ): CardKey = CardKey(
        (builder.history.branch ?: "") + "@" + requireFolder() + "#" +
            builder.scope.repositories.joinToString(","),
        builder.history.head,
        builder.history.since,
        builder.dateOf(builder.timestamp),
        builder.userKey,
        codeMap,
        card,
        params,
    )

    // One cache holds every response type. The unchecked cast relies on each CardKey always being
    // computed by the same card code.
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> cachedCard(key: CardKey, compute: () -> T): T =
        cardCache.getOrLoad(key) { compute() }!! as T

    // This is an HTTP 404 rather than an ApiException, since it arises only when no folder is open
    // at all.
    private fun requireFolder(): Path =
        workspace.folder() ?: throw HttpStatusException(404, "No folder open")

    private suspend fun loadScope(): GitScope {
        val folder = requireFolder()
        // Scope discovery touches the file system, so it runs interruptibly on IO. A folder with
        // no repository is reported as not a repository.
        return runInterruptible(Dispatchers.IO) { scopes.scopeOf(folder) }
            ?: throw ApiException(
                "DASHBOARD_NOT_A_REPOSITORY",
                "This folder holds no Git repository, so there is no history to count.",
            )
    }

    /** The repository's folder when the open folder holds exactly one, else null. */
    private suspend fun loadRootFolder(): Path? {
        val scope = loadScope()
        // singleOrNull gives null both for several repositories and for none.
        val part = scope.parts.singleOrNull() ?: return null
        return part.folder
    }

    /** Empty when the open folder is itself the only repository, else the scope's id. */
    private fun scopeId(): String {
        // Not suspending, so scopeOf runs on the caller's thread here.
        val folder = requireFolder()
        val scope = scopes.scopeOf(folder) ?: return ""
        val part = scope.parts.singleOrNull() ?: return scope.id
        val sub = part.folder
        // The real path resolves symlinks before the comparison. If toRealPath fails the result is
        // null, the comparison fails, and the scope id is returned.
        val requested = runCatching { folder.toRealPath() }.getOrNull()
        return if (sub == requested) "" else scope.id
    }

    /** The repository that holds [sha], or the first one. */
    private suspend fun findFolder(
        builder: DashboardBuilder,
        sha: String?,
    ): Path {
        val scope = loadScope()
        // With one repository dirBySha is empty, so the lookup misses and the first part is used.
        // A null sha does the same.
        val dir = sha?.let { builder.dirBySha[it] }
        val part = scope.parts.firstOrNull { it.dir == dir } ?: scope.parts.first()
        return part.folder
    }

    /** The text of [path] at [revision], or at HEAD when no revision is given. */
    private suspend fun readFileAt(revision: String?, path: String): String? {
        val scope = loadScope()
        val part = scope.partOf(path) ?: return null
        // For example, with part dir "services/api", the path "services/api/src/Main.kt" is read
        // as "src/Main.kt". A part with an empty dir takes the path as is.
        val relative = if (part.dir.isEmpty()) path else path.removePrefix(part.dir + "/")
        return runInterruptible(Dispatchers.IO) {
            repositories.open(part.folder)?.use { repository ->
                val resolved = if (revision == null) repository.head() else repository.revision(revision)
                // An unresolvable revision, or a repository that does not open, gives null rather
                // than an error.
                resolved?.let { repository.read(it, relative) }
            }
        }
    }

    /** The counted history of [range] over every repository in the open folder. */
    private suspend fun loadScoped(range: DashboardRange): DashboardBuilder {
        // The folder, the scope and a single clock reading are taken once. The start time, the
        // local day and the builder's timestamp therefore all agree.
        val folder = requireFolder()
        val scope = loadScope()
        val now = clock()
        // since is nullable, and it joins the history cache lookup and the counted key.
        val since = range.since(now, zone)
        val histories = ArrayList<Pair<GitScope.Part, GitHistory>>()
        for (part in scope.parts) {
            // Each repository walks its own chosen branch, so selectBranch changes which history
            // is loaded for that folder.
            val branch = runInterruptible(Dispatchers.IO) {
                repositories.open(part.folder)?.use { repository -> chosenBranch(part.folder, repository) }
            }
            // under(part.dir) places each repository's files beneath its folder within the scope.
            // A repository whose history does not load is skipped rather than failing the others.
            historyCache.load(part.folder, since, branch)?.under(part.dir)?.let { history ->
                histories.add(part to history)
            }
        }
        if (histories.isEmpty()) {
            throw ApiException(
                "DASHBOARD_NOT_A_REPOSITORY",
                "This folder holds no Git repository, so there is no history to count.",
            )
        }
        // The merged history is what the builder counts, while the per-part list is passed
        // alongside it.
        val history = GitHistory.merge(histories.map { it.second })
        // Only several repositories need to tell which one a commit came from.
        val dirBySha = if (histories.size < 2) {
            // With one repository no commit needs a source, and findFolder falls back to the first
            // part.
            emptyMap()
        } else {
            // toMap keeps the last pair, so a sha present in two repositories maps to the later
            // one.
            histories.flatMap { (part, partHistory) -> partHistory.commits.map { commit -> commit.sha to part.dir } }.toMap()
        }
        // The Git identity is read from the first repository only, even when the scope holds
        // several.
        val root = scope.parts.first().folder
        // Any failure reading the user is caught and cached as a missing identity in the UserBox.
        val you = identityCache.getOrLoad(root.toString()) {
            UserBox(runInterruptible(Dispatchers.IO) { runCatching { user(root) }.getOrNull() })
        }.user
        // The local day in the configured zone makes every cached history roll over at local
        // midnight.
        val day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // The key uses scope.id, while buildCardKey joins the scope's repositories. Both include
        // the branch, head, start and day, so a new commit or a new day misses the cache.
        val key = CountedKey(
            (history.branch ?: "") + "@" + folder + "#" + scope.id,
            history.head,
            since,
            day,
            you?.email,
        )
        // Builders are built only on a cache miss, so repeated cards for one range share a single
        // counted history.
        return countedCache.getOrLoad(key) {
            DashboardBuilder(history, range, now, zone, you, dirBySha, scope, histories)
        }
    }

    override fun close() {
        // Cancelling the scope stops loads still running in the caches, history walks and agent
        // runs started on it.
        scope.cancel()
    }
}
