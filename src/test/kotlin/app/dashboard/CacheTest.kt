/*
 * Checks the disk cache made by CacheBuilder. Entries saved under a name, version and folder key
 * are read back by a new open of the same name and version, and they expire after the policy's
 * time to live. Another folder key or another version does not see them.
 */
package app.dashboard

import com.altatix.cache.DiskPolicy
import java.nio.file.Files
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CacheTest {

    @Test
    fun `entries expire after the time to live and survive a reopen of the same version only`() {
        val root = Files.createTempDirectory("cache-test")
        var now = 1_000L
        val builder = CacheBuilder(root) { now }
        val policy = DiskPolicy(Duration.ofDays(1))
        builder.open("git-commits", 1, policy).save("/repo", mapOf("a" to byteArrayOf(1), "b" to byteArrayOf(2)))

        val reopened = builder.open("git-commits", 1, policy)
        assertContentEquals(byteArrayOf(1), reopened.get("/repo", "a"))
        // load returns only stored keys, so c is absent from the map.
        assertEquals(setOf("a", "b"), reopened.load("/repo", listOf("a", "b", "c")).keys)
        assertNull(reopened.get("/other", "a"))

        now += Duration.ofDays(1).toMillis()
        assertNull(reopened.get("/repo", "a"))

        now = 1_000L
        assertNull(builder.open("git-commits", 2, policy).get("/repo", "b"))
    }
}
