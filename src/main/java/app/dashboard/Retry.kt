/*
 * Runs a suspend block up to three times, waiting 1 s and then 2 s after each RetriableException.
 * Any other exception propagates at once.
 */
package app.dashboard

import dev.langchain4j.exception.RetriableException
import kotlinx.coroutines.delay

/** Retries a model call that failed for a passing reason (rate limit, server error, timeout). */
object Retry {
    private const val ATTEMPTS = 3

    suspend fun <T> attempt(block: suspend () -> T): T {
        var wait = 1_000L
        repeat(ATTEMPTS - 1) {
            try {
                return block()
            } catch (transient: RetriableException) {
                delay(wait)
                wait *= 2
            }
        }
        // This last attempt is outside any try, so its failure reaches the caller.
        return block()
    }
}
