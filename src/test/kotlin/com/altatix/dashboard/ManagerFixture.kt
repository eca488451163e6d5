/*
 * Builds the sample repository and a DefaultDashboardManager from real parts, wired with a fixed
 * clock, UTC and files under a given home. manager passes one GitScopeIndex to both the TreeClient
 * and the manager, and lets DashboardSource read through that same tree. It places the cache, the
 * turns database and the accounts file under home. sampleRepository commits through a local helper
 * so each commit has a chosen author and age, then leaves HEAD on main.
 */
package com.altatix.dashboard

import app.GitHubAvatarSource
import app.GitScopeIndex
import app.dashboard.AiHandle
import app.dashboard.CacheBuilder
import app.dashboard.DashboardSchema
import app.dashboard.DashboardSource
import app.dashboard.DataSource
import app.dashboard.MetricSink
import app.dashboard.TaskTracker
import app.dashboard.TreeClient
import app.dashboard.TurnStore
import com.altatix.dashboard.avatar.GitHubAccounts
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent

/**
 * Test fixture: a small repository and a manager built from the real parts over it.
 *
 * The repository ([sampleRepository]) has two authors over eight days before [NOW]: Ana, with a GitHub noreply
 * email (login `ana-l`) and the repository's configured user, and Bo, with a plain email; a second branch
 * `feature` holds one more commit of Bo's; origin is https://github.com/acme/shop.git.
 */
object ManagerFixture {
    /** The managers' clock: the sample commits are dated before it. */
    val NOW: Instant = Instant.parse("2025-06-15T12:00:00Z")

    const val ANA_EMAIL = "12345+ana-l@users.noreply.github.com"
    const val BO_EMAIL = "bo@example.com"

    /** A manager over [folder] with its data under [home]; GitHub at [githubUrl] and the chat model [models] (stand-ins in tests). */
    fun manager(folder: Path, home: Path, githubUrl: String = "http://127.0.0.1:9", models: AiHandle = AiHandle.off()): DefaultDashboardManager {
        // Shared by the tree client and the manager, so both work from the same scope index.
        val scopes = GitScopeIndex()
        val tree = TreeClient(folder, scopes)
        val repositories = DataSource()
        return DefaultDashboardManager(
            workspace = tree,
            codemap = DashboardSource(tree),
            repositories = repositories,
            notifier = TaskTracker.none(),
            clock = { NOW.toEpochMilli() },
            zone = ZoneOffset.UTC,
            models = models,
            disk = CacheBuilder(home.resolve("cache")),
            registry = MetricSink(),
            turnStore = TurnStore(SqliteDatabase.open(home.resolve("turns.db"), DashboardSchema.schema)),
            avatarSource = GitHubAvatarSource(githubUrl),
            accounts = GitHubAccounts(home.resolve("github-accounts.json")),
            scopes = scopes,
        )
    }

    /** Writes the sample repository into [dir] and returns it. */
    fun sampleRepository(dir: Path): Path {
        // The first branch is named main explicitly, whatever Git's default is.
        Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call().use { git ->
            git.repository.config.apply {
                setString("remote", "origin", "url", "https://github.com/acme/shop.git")
                setString("user", null, "name", "Ana Lima")
                setString("user", null, "email", ANA_EMAIL)
                // Writes the remote and user settings into the repository's own config file.
                save()
            }
            fun commit(daysAgo: Long, who: String, email: String, message: String, vararg files: Pair<String, String>) {
                for ((path, text) in files) {
                    val file = dir.resolve(path)
                    Files.createDirectories(file.parent)
                    Files.writeString(file, text)
                    git.add().addFilepattern(path).call()
                }
                // Author and committer share this identity, dated whole days plus one hour before
                // NOW, which puts each commit at 11:00 UTC.
                val ident = PersonIdent(who, email, NOW.minusSeconds(daysAgo * 86_400 + 3_600), ZoneOffset.UTC)
                // Signing is turned off so a signing setting in the user's Git config cannot
                // affect the commits.
                git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).setSign(false).call()
            }
            commit(8, "Ana Lima", ANA_EMAIL, "Add the shop", "src/shop/Cart.kt" to lines("class Cart", 12), "README.md" to "# Shop\n")
            commit(6, "Bo Chen", BO_EMAIL, "Add prices", "src/shop/Price.kt" to lines("class Price", 8))
            commit(5, "Ana Lima", ANA_EMAIL, "Test the cart", "test/shop/CartTest.kt" to lines("class CartTest", 6))
            commit(3, "Bo Chen", BO_EMAIL, "Fix rounding in prices", "src/shop/Price.kt" to lines("class Price", 9))
            commit(1, "Ana Lima", ANA_EMAIL, "Cart keeps prices", "src/shop/Cart.kt" to lines("class Cart", 14), "src/shop/Price.kt" to lines("class Price", 10))
            // Branches from main's last commit, so feature holds main's five commits plus the
            // discount commit.
            git.branchCreate().setName("feature").call()
            git.checkout().setName("feature").call()
            commit(0, "Bo Chen", BO_EMAIL, "Add a discount", "src/shop/Discount.kt" to lines("class Discount", 5))
            // Returns to main so HEAD and the working tree show the trunk again.
            git.checkout().setName("main").call()
        }
        return dir
    }

    /**
     * Gives count + 1 lines: the opening head line, count - 1 value lines and the closing brace,
     * so lines("class Price", 8) yields nine.
     */
    private fun lines(head: String, count: Int): String =
        (listOf("$head {") + (1 until count).map { "    val v$it = $it" } + "}").joinToString("\n", postfix = "\n")
}
