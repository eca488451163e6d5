package app.dashboard

import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.dashboard.GitHubAccountResponse
import com.altatix.client.response.dashboard.Person
import com.altatix.dashboard.avatar.GitHubAccounts
import com.altatix.dashboard.avatar.GitHubSlug
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Resolves the GitHub account behind a person, loads avatars through
// a per (path, person) cache, and updates the account links on
// correction.
internal class GitHubAccountResolver(
    scope: CoroutineScope,
    client: AvatarSource,
    cacheBuilder: CacheBuilder?,
    private val accounts: GitHubAccounts,
    private val pathMapper: (Path) -> String?,
    clock: () -> Long,
) {
    // The two persistent stores backing the avatar cache. Null when
    // no cache builder is given.
    val loginStore: Cache? = cacheBuilder?.let { AvatarCache.createLoginCache(it) }
    val avatarStore: Cache? = cacheBuilder?.let { AvatarCache.createAvatarCache(it) }

    private val avatarCache = AvatarCache(client, loginStore, avatarStore, clock)

    // The path is part of the key so each (project, person) pair is
    // cached separately.
    val cache = AsyncCache<String, LookupResult>(
        scope = scope,
        policy = MemoryPolicy(maxEntries = 256, ttl = CACHE_TTL),
    )
    private val semaphore = Semaphore(GITHUB_PARALLELISM)

    // Wraps the nullable AvatarImage so that a missing avatar is
    // cached as well.
    class LookupResult(
        val avatar: AvatarImage?,
    )

    suspend fun loadAvatar(path: Path, person: Person, ref: String?): AvatarImage? {
        // invalidate removes the entry by this same path-newline-id key, so both places must build
        // it the same way.
        val key = "${path}\n${person.id}"
        return cache.getOrLoad(key) {
            // The permit is held for the whole blocking load, so at most GITHUB_PARALLELISM (4)
            // avatar loads run at once.
            semaphore.withPermit {
                LookupResult(
                    runInterruptible(Dispatchers.IO) {
                        // A linked account takes precedence over the person's own login.
                        val login = accounts.findAccount(person.emails + person.id) ?: person.login
                        // If the path mapper throws, the avatar still loads, with a null slug.
                        val slug = runCatching { pathMapper(path) }.getOrNull()
                        avatarCache.loadAvatar(login ?: person.id, null, GitHubSlug.parse(slug), ref)
                    },
                )
            }
        }.avatar
    }

    /**
     * The lookup blocks, so it runs on the IO dispatcher, and cancelling the coroutine interrupts
     * it.
     */
    suspend fun fetchAccount(person: Person): GitHubAccountResponse = runInterruptible(Dispatchers.IO) {
        lookupAccount(person)
    }

    fun resolveLogin(person: Person): String? =
        accounts.findAccount(person.emails + person.id)
            ?: person.login
            ?: avatarCache.lookupLogin(person.id)

    suspend fun invalidate(path: Path, person: Person, login: String?) {
        // The links are updated before the entry is dropped, so the next load reads the new links.
        accounts.updateAccounts(person.emails + person.id, login)
        cache.remove("${path}\n${person.id}")
    }

    private fun lookupAccount(person: Person): GitHubAccountResponse {
        // Precedence is linked account, then the person's login, then a found login; with none of
        // these, the response is empty.
        accounts.findAccount(person.emails + person.id)?.let { return GitHubAccountResponse(it, "linked") }
        person.login?.let { return GitHubAccountResponse(it, "email") }
        val found = avatarCache.lookupLogin(person.id)
        return if (found != null) GitHubAccountResponse(found, "found") else GitHubAccountResponse()
    }

    private companion object {
        // Maximum number of avatar lookups running at the same time.
        const val GITHUB_PARALLELISM: Int = 4
        val CACHE_TTL: Duration = Duration.ofMinutes(1)
    }
}
