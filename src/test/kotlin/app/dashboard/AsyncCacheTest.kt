/*
 * Runs AsyncCache under a hand-moved clock with a policy of 2 entries, one minute of life and 10
 * bytes, where an entry's weight is its string length.
 */
package app.dashboard

import com.altatix.cache.MemoryPolicy
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class AsyncCacheTest {

    @Test
    fun `loads a key once and keeps at most the policy's entries, bytes and time`() = runBlocking {
        var now = 0L
        var loads = 0
        val cache = AsyncCache<String, String>(this, MemoryPolicy(2, Duration.ofMinutes(1), maxBytes = 10), { it.length.toLong() }) { now }

        // Five concurrent loads of a share the one slow load, so loads stays 1.
        val values = (1..5).map { async { cache.getOrLoad("a") { loads++; delay(10); "aa" } } }.awaitAll()
        assertEquals(listOf("aa"), values.distinct())
        assertEquals(1, loads)

        cache.getOrLoad("b") { "bb" }
        cache.get("a")
        cache.getOrLoad("c") { "cc" }
        // "b" was the least recently used of three entries.
        assertNull(cache.get("b"))
        assertEquals("aa", cache.get("a"))

        // d weighs 10 bytes, which fills the byte budget by itself, so a and c are evicted and
        // only d remains.
        cache.getOrLoad("d") { "dddddddddd" }
        assertEquals(1, cache.size())

        // An entry counts as expired once exactly the time to live has passed.
        now += Duration.ofMinutes(1).toMillis()
        assertNull(cache.get("d"))
        // A failing load throws and caches nothing, so the next load of e runs again and succeeds.
        assertFailsWith<IllegalStateException> { cache.getOrLoad("e") { error("no") } }
        assertEquals("e", cache.getOrLoad("e") { "e" })
    }
}
