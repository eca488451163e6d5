/*
 * Keeps each run's events in a copy-on-write list, paired with a StateFlow holding the event count
 * and the close time. publish appends an event and advances the state under the run's monitor. A
 * subscriber's flow waits on that state and reads new events from the list by index, so a late
 * subscriber replays from any number. Closed runs are swept only when open or subscribe is called.
 */
package app.dashboard

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * Broadcasts the events of runs to any number of subscribers. Each run's events are numbered 1, 2, 3…
 * in the order they are published and buffered, so a subscriber gets the ones it missed, then the live
 * ones; its flow completes after the event [isTerminal] accepts. A closed run's buffer is kept for
 * a minute, then dropped.
 */
class EventHub<T>(
    private val isTerminal: (T) -> Boolean,
) {
    /** How many events a run has, and when its terminal event came (0 until it does). */
    private data class State(val size: Int, val closedAt: Long) {
        val closed: Boolean get() = closedAt > 0L
    }

    private class Run<T> {
        val events = CopyOnWriteArrayList<T>()
        val state = MutableStateFlow(State(0, 0L))
    }

    private val runs = ConcurrentHashMap<String, Run<T>>()

    /** Starts a run's broadcast. */
    fun open(id: String) {
        dropExpired()
        // Opening an id that already exists replaces its run. Later subscribers see an empty
        // buffer, while flows that started earlier keep reading the old one.
        runs[id] = Run()
    }

    /** Adds an event to an open run; ignored once the run has ended or when it is unknown. */
    fun publish(id: String, event: T) {
        val run = runs[id] ?: return
        synchronized(run) {
            if (run.state.value.closed) return
            run.events.add(event)
            // The list grows before the state announces the new size, so a subscriber woken by the
            // state always finds the events it indexes. The terminal event stamps the close time,
            // and publish then ignores any further events.
            run.state.value = State(run.events.size, if (isTerminal(event)) System.currentTimeMillis() else 0L)
        }
    }

    /** True while the run is open and has not ended. */
    fun isOpen(id: String): Boolean = runs[id]?.state?.value?.closed == false

    /**
     * The run's events numbered above [after], buffered then live, as (number, event); null when the
     * run is unknown or its buffer was dropped.
     */
    fun subscribe(id: String, after: Long = 0L): Flow<Pair<Long, T>>? {
        dropExpired()
        val run = runs[id] ?: return null
        return flow {
            var next = after.coerceAtLeast(0L).toInt()
            while (true) {
                // StateFlow may skip intermediate states, but size only grows, so skipped events
                // are still read from the list. Example: after = 2 with five events buffered emits
                // (3, e3), (4, e4) and (5, e5), and once the run is closed with nothing new, the
                // flow ends.
                val state = run.state.first { it.size > next || it.closed }
                if (state.size <= next) return@flow
                for (index in next until state.size) emit((index + 1).toLong() to run.events[index])
                next = state.size
            }
        }
    }

    private fun dropExpired() {
        val now = System.currentTimeMillis()
        runs.entries.removeIf { (_, run) -> run.state.value.let { it.closed && now - it.closedAt > KEEP_MILLIS } }
    }

    private companion object {
        /** How long a closed run's buffer is kept. */
        const val KEEP_MILLIS = 60_000L
    }
}
