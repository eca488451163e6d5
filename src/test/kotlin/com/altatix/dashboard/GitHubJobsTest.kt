/*
 * Checks the GitHub-backed jobs (avatars, how an author's login is found, and logins linked by
 * hand) against a local GitHub server or none. Each test gets a fresh repository and home. The
 * linked-login test opens two managers on one home to see the accounts file carry over.
 */
package com.altatix.dashboard

import app.dashboard.ApiException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.GitHubStandIn

/** Jobs 31–33 (authorAvatar, teamAccountSources, accountOf) against the GitHub stand-in. */
class GitHubJobsTest {
    private val root: Path = createTempDirectory("github-jobs")
    private val repository = ManagerFixture.sampleRepository(Files.createDirectory(root.resolve("shop")))
    private val home: Path = root.resolve("home")
    private val range = DashboardRange.ALL

    @Test
    fun `avatars come from GitHub and logins from the noreply email or from GitHub`() = runBlocking {
        GitHubStandIn(repository).use { github ->
            ManagerFixture.manager(repository, home, github.url).use { manager ->
                assertEquals("email", manager.teamAccountSources(range, ManagerFixture.ANA_EMAIL).source)
                // Bo's login is known only once his avatar was looked up on GitHub.
                assertNull(manager.teamAccountSources(range, ManagerFixture.BO_EMAIL).login)
                // Looking up Bo's avatar on the server also records his login for later reads.
                val avatar = manager.authorAvatar(range, ManagerFixture.BO_EMAIL)!!
                assertEquals("image/png", avatar.mimeType)
                val bo = manager.teamAccountSources(range, ManagerFixture.BO_EMAIL)
                assertEquals("bo" to "found", bo.login to bo.source)
            }
        }
    }

    @Test
    fun `a login finds its author with or without @`() = runBlocking {
        ManagerFixture.manager(repository, home).use { manager ->
            assertEquals(
                listOf(ManagerFixture.ANA_EMAIL, ManagerFixture.ANA_EMAIL),
                listOf("@ana-l", "ana-l").map { manager.authorSummary(range, it).person.id },
            )
        }
    }

    @Test
    fun `an adopted login is kept in the accounts file and a malformed one is refused`() = runBlocking {
        ManagerFixture.manager(repository, home).use { manager ->
            val linked = manager.accountOf(range, ManagerFixture.BO_EMAIL, "@bo-chen")
            assertEquals("bo-chen" to "linked", linked.login to linked.source)
            // A doubled hyphen makes the login malformed, so it is refused with
            // DASHBOARD_BAD_LOGIN and 400.
            val error = runCatching { manager.accountOf(range, ManagerFixture.BO_EMAIL, "bo--chen") }.exceptionOrNull()
            assertEquals("DASHBOARD_BAD_LOGIN" to 400, (error as ApiException).code to error.status)
        }
        // The link is written to github-accounts.json under home, where the next manager reads it
        // back.
        assertTrue("bo-chen" in home.resolve("github-accounts.json").readText())
        ManagerFixture.manager(repository, home).use { manager ->
            assertEquals("bo-chen", manager.teamAccountSources(range, ManagerFixture.BO_EMAIL).login)
            // A blank login gives back no login.
            assertNull(manager.accountOf(range, ManagerFixture.BO_EMAIL, " ").login)
        }
    }

    @Test
    fun `a spent rate limit gives no avatar and asks GitHub no more`() = runBlocking {
        // limit = 0 makes the server report the rate limit as spent from the first request.
        GitHubStandIn(repository, limit = 0).use { github ->
            ManagerFixture.manager(repository, home, github.url).use { manager ->
                assertNull(manager.authorAvatar(range, ManagerFixture.BO_EMAIL))
                assertNull(manager.teamAccountSources(range, ManagerFixture.BO_EMAIL).login)
                assertNull(manager.authorAvatar(range, ManagerFixture.ANA_EMAIL))
                // After the first refused request no further call reaches the server, not even for
                // Ana's avatar.
                assertEquals(1, github.requests)
            }
        }
    }
}
