package app.dashboard

import com.altatix.cache.DiskPolicy
import com.altatix.dashboard.avatar.GitHubSlug
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Resolves logins to avatar URLs and avatar URLs to image bytes, caching both
 * in the given stores or, without them, in memory. Empty lookup results are
 * cached too, with their own shorter TTL.
 */
internal class AvatarCache internal constructor(
    private val client: AvatarSource,
    /** Store for the resolved logins; an in-memory map when null. */
    private val loginStore: Cache?,
    /** Store for the avatar bytes; an in-memory map when null. */
    private val avatarStore: Cache?,
    private val clock: () -> Long,
) {

    /** In-memory fallbacks, each value paired with its expiry time. */
    private val loginMemory = ConcurrentHashMap<String, Pair<String, Long>>()
    private val imageMemory = ConcurrentHashMap<String, Pair<ByteArray, Long>>()

    /** When GitHub's rate limit allows remote lookups again. */
    @JvmField
    @Volatile
    var retryAt: Long = 0L

    /** Remote fetches attempted. */
    private val requestCounter = AtomicInteger()

    /**
     * This only reads the cache and never fetches; an empty result reads as null.
     */
    fun lookupLogin(email: String): String? =
        readLoginCache(LOGIN_PREFIX + email.lowercase())?.takeIf { it.isNotEmpty() }

    fun loadAvatar(login: String, avatarUrl: String?, slug: GitHubSlug?, ref: String?): AvatarImage? {
        // A known avatar URL skips the login lookup.
        val url = avatarUrl ?: fetchAvatarUrl(login, slug, ref) ?: return null
        val bytes = loadAvatarBytes(url) ?: return null
        return AvatarImage(
            bytes = bytes,
            mimeType = AvatarImage.detect(bytes) ?: return null,
        )
    }

    /**
     * Resolve [login] to its avatar URL, from the cache or, while the rate limit
     * allows it, from GitHub. A cached empty result reads as null.
     */
    private fun fetchAvatarUrl(login: String, slug: GitHubSlug?, ref: String?): String? {
        val key = login.lowercase()
        // A live empty entry returns null without a remote fetch. An expired or missing entry
        // reads as null and falls through.
        readLoginCache(key)?.let { return it.takeIf(String::isNotEmpty) }
        if (slug == null || ref == null || clock() < retryAt) return null
        // A failed fetch is not cached, so the next call tries again.
        val fetched = fetchRemote { client.resolveAvatarUrl(slug, ref) } ?: return null
        // A null URL is stored as an empty result, which expires after the shorter TTL.
        writeLoginCache(key, fetched.value.orEmpty())
        // The author's login is kept beside the URL, under the key lookupLogin reads.
        fetchRemote { client.resolveLogin(slug, ref) }?.let { writeLoginCache(LOGIN_PREFIX + key, it.value.orEmpty()) }
        return fetched.value
    }

    private fun loadAvatarBytes(url: String): ByteArray? {
        val key = url.lowercase()
        readAvatarCache(key)?.let { return it }
        val fetched = fetchRemote { client.downloadAvatar(url) } ?: return null
        // Reject anything that is not an image.
        val bytes = fetched.value?.takeIf { AvatarImage.detect(it) != null } ?: return null
        if (avatarStore == null) {
            // Only the in-memory map tracks expiry here; with a store, expiry is left to the
            // store.
            imageMemory[key] = bytes to clock() + AVATAR_TTL.toMillis()
        } else {
            avatarStore.put("github.com", key, bytes)
        }
        return bytes
    }

    /** A fetched value, possibly null, told apart from a failed fetch. */
    private class Holder<out T>(val value: T)

    private fun <T> fetchRemote(block: () -> T): Holder<T>? {
        /**
         * Counted before the call, so failed and rate-limited attempts are included.
         */
        requestCounter.incrementAndGet()
        return try {
            Holder(block())
        } catch (e: RateLimitException) {
            // Remote lookups wait until the rate limit resets.
            retryAt = maxOf(retryAt, e.resetAt)
            null
        } catch (e: GitHubUnreachableException) {
            null
        }
    }

    private fun readLoginCache(key: String): String? {
        val stored = if (loginStore == null) {
            loginMemory[key]?.takeIf { it.second > clock() }?.first
        } else {
            loginStore.get("github.com", key)?.toString(Charsets.UTF_8)
        } ?: return null

        return when {
            // A NUL-prefixed entry records an empty result that holds until the
            // time stored after the prefix.
            stored.startsWith("\u0000") -> (stored.removePrefix("\u0000").toLongOrNull() ?: 0L).takeIf { clock() < it }?.let { "" }
            else -> stored
        }
    }

    private fun writeLoginCache(key: String, value: String) {
        // An entry written at clock 1,000 with a null value stores NUL followed by 86,401,000,
        // which is 1,000 plus one day in milliseconds.
        val body = value.ifEmpty { "\u0000${clock() + NEGATIVE_TTL.toMillis()}" }
        if (loginStore == null) loginMemory[key] = body to clock() + LOGIN_TTL.toMillis()
        else loginStore.put("github.com", key, body.toByteArray(Charsets.UTF_8))
    }

    private fun readAvatarCache(url: String): ByteArray? =
        if (avatarStore == null) imageMemory[url]?.takeIf { it.second > clock() }?.first
        else avatarStore.get("github.com", url)

    companion object CacheFactory {
        /** Expiry of resolved logins, of empty login results and of avatar bytes. */
        private val LOGIN_TTL: Duration = Duration.ofDays(30)
        private val NEGATIVE_TTL: Duration = Duration.ofDays(1)
        private val AVATAR_TTL: Duration = Duration.ofDays(7)

        /** Prefix of the login-store keys that hold a found login rather than an avatar URL. */
        private const val LOGIN_PREFIX = "login:"

        /** How long a resolved login stays cached. */
        internal val loginTtl: Duration get() = LOGIN_TTL

        /** How long avatar bytes stay cached. */
        internal val avatarTtl: Duration get() = AVATAR_TTL

        fun createLoginCache(builder: CacheBuilder): Cache =
            builder.open("github-logins", 1, DiskPolicy(ttl = loginTtl))

        fun createAvatarCache(builder: CacheBuilder): Cache =
            builder.open("github-avatars", 1, DiskPolicy(ttl = avatarTtl))
    }
}
