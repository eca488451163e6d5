/*
 * Keeps a name-keyed registry of caches, each entry holding a report function and a clear
 * function. Registering calls neither function; they run only when the entry is later used. The
 * generic overload stores any report and clear pair. The AsyncCache overload builds its report
 * from the cache's size and policy, using formatDuration for the kept time. The Cache overload
 * hands off to the cache's own report and clear. Because the map is concurrent, registrations from
 * several threads leave it consistent.
 */
package app.dashboard

import com.altatix.cache.CacheReport
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** Knows the program's caches by name, each with how to report what it holds and how to clear it. */
class MetricSink {

    private class Registered(val report: () -> CacheReport, val clear: () -> Unit)

    private val caches = ConcurrentHashMap<String, Registered>()

    /** A later registration under the same name replaces the earlier one. */
    fun register(name: String, report: () -> CacheReport, clear: () -> Unit) {
        caches[name] = Registered(report, clear)
    }

    fun register(name: String, cache: AsyncCache<*, *>) = register(
        name,
        {
            // The note reads, for example, "kept 90 days · at most 64 MiB" when maxBytes is
            // 67108864, since shr 20 divides by 1048576. Without maxBytes, only the kept part
            // appears.
            CacheReport(
                name,
                "memory",
                cache.size(),
                cache.policy.maxEntries,
                "kept ${formatDuration(cache.policy.ttl)}" +
                    (cache.policy.maxBytes?.let { " \u00b7 at most ${it shr 20} MiB" } ?: ""),
            )
        },
        { cache.clear() },
    )

    fun register(cache: Cache) = register(cache.name, { cache.report() }, { cache.clear() })

    companion object {
        /** "90 days", "1 day", "10 min", "60 s": the largest whole unit. */
        fun formatDuration(duration: Duration): String = when {
            // A unit is chosen only when the duration is a whole number of it. For 36 hours,
            // toDays is 1 but 36 % 24 is 12, so this branch is skipped and the next one prints "36
            // h".
            duration.toDays() > 0 && duration.toHours() % 24 == 0L -> "${duration.toDays()} day" + if (duration.toDays() == 1L) "" else "s"
            duration.toHours() > 0 && duration.toMinutes() % 60 == 0L -> "${duration.toHours()} h"
            // 90 seconds is one whole minute with 30 seconds left over, so it falls through and
            // prints "90 s". A zero duration also ends in "0 s".
            duration.toMinutes() > 0 && duration.seconds % 60 == 0L -> "${duration.toMinutes()} min"
            else -> "${duration.seconds} s"
        }
    }
}
