/*
 * Keeps a map from lowercased login to account name, held in memory and optionally persisted as
 * JSON at db. Reads go through a lazily filled cache that is loaded from the file on first use.
 * Updates are serialized by a mutex: each one rewrites the whole file, then replaces the cache.
 * With a null db, nothing is read or written, so the map lives only in memory.
 */
package com.altatix.dashboard.avatar

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Maps logins to GitHub accounts, cached in memory and persisted as JSON. */
class GitHubAccounts(private val db: Path?) {
    data class Saved(val accounts: Map<String, String> = emptyMap())

    private val accountsCache = AtomicReference<Map<String, String>?>(null)
    private val writeLock = Mutex()

    fun findAccount(logins: Collection<String>): String? {
        val accounts = loadAccounts()
        /**
         * Returns the account of the first login, in collection order, that has one; for ["Foo",
         * "bar"] with {bar → x}, "foo" misses and x is returned.
         */
        return logins.firstNotNullOfOrNull { login -> accounts[login.lowercase()] }
    }

    suspend fun updateAccounts(logins: Collection<String>, account: String?) {
        writeLock.withLock {
            // NonCancellable lets a cancelled caller still finish both the file write and the
            // cache swap, so the two stay in step.
            withContext(NonCancellable + Dispatchers.IO) {
                val accounts = loadAccounts().toMutableMap()
                val updateTargets = logins.map(String::lowercase)
                updateTargets.forEach { login ->
                    if (account == null) accounts.remove(login)
                    else accounts[login] = account
                }
                db?.let { saveAccounts(it, accounts) }
                // Set only after a successful save, so if saving throws, the cache keeps the
                // previous map.
                accountsCache.set(accounts)
            }
        }
    }

    private fun loadAccounts(): Map<String, String> {
        accountsCache.get()?.let { return it }
        // A missing file or JSON that fails to parse yields an empty map, with no error raised.
        val loaded = db
            ?.takeIf { Files.isRegularFile(it) }
            ?.let { path ->
                runCatching { Json.mapper.readValue(Files.readString(path), Saved::class.java).accounts }
                    .getOrNull()
            }
            ?: emptyMap()
        // compareAndSet leaves in place a map already set by a concurrent update, though this call
        // still returns its own load.
        accountsCache.compareAndSet(null, loaded)
        return loaded
    }

    private fun saveAccounts(path: Path, accounts: Map<String, String>) {
        Files.createDirectories(path.parent)
        // The temp file is created in the target directory so that the atomic move stays on one
        // filesystem.
        val tmp = Files.createTempFile(path.parent, "github-accounts-", ".tmp")
        try {
            Files.writeString(
                tmp,
                Json.mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(Saved(accounts.toSortedMap())),
            )
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp file is gone, so this only removes leftovers from a
            // failed write or move.
            Files.deleteIfExists(tmp)
        }
    }

    companion object LoginValidator {
        /**
         * Allows 1 to 39 characters that start alphanumeric, with each hyphen followed by an
         * alphanumeric, so there are no trailing or doubled hyphens.
         */
        private val LOGIN_PATTERN = Regex("""^[A-Za-z0-9](?:[A-Za-z0-9]|-(?=[A-Za-z0-9])){0,38}$""")
        fun isValidLogin(login: String) = LOGIN_PATTERN.matches(login)
    }
}
