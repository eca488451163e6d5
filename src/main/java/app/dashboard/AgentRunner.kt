package app.dashboard

import com.altatix.ai.session.SessionStep
import com.altatix.client.Json
import com.altatix.client.response.ErrorResponse
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AgentStep
import com.altatix.dashboard.turn.StoredTurn
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

/**
 * Runs agent conversations in the background and persists every event the run yields.
 * Every event is saved to the store and broadcast to connected streams, so a client can
 * reconnect later and replay what it missed.
 */
class AgentRunner(
    /** Scope on which runs are launched. */
    private val scope: CoroutineScope,
    private val store: TurnStore?,
    private val clock: () -> Long,
) {
    private val events = EventHub<AgentEvent>({ it.type == "done" })
    private val counters = ConcurrentHashMap<String, AtomicLong>()
    // Deferred launches for runs that were started but not yet launched.
    private val pendingLaunches = ConcurrentHashMap<String, () -> Unit>()

    /**
     * Closes turns still stored as `running`: each gets an error event, a done event and the
     * `interrupted` status.
     */
    fun markInterrupted() {
        // A store failure ends the loop, leaving the remaining turns as they are.
        runCatching {
            store?.runningTurns()?.forEach { turn ->
                val last = store.eventsAfter(turn.id).lastOrNull()?.first ?: 0L
                store.appendLog(
                    turn.id,
                    last + 1,
                    Json.write(
                        AgentEvent(
                            type = "error",
                            error = ErrorResponse("DASHBOARD_INTERRUPTED", "The app stopped while this ran. Run it again."),
                        ),
                    ),
                )
                store.appendLog(turn.id, last + 2, Json.write(AgentEvent(type = "done", runId = turn.id)))
                store.finishTurn(turn.id, "interrupted", clock())
            }
        }
    }

    /** True while a run is still broadcasting events to connected clients. */
    fun hasStream(runId: String): Boolean = events.isOpen(runId)

    /** Live events of a run, or null when none is broadcasting. */
    fun streamEvents(runId: String): Flow<Pair<Long, AgentEvent>>? = events.subscribe(runId)

    /**
     * A run's remaining events, replayed durably from the log or live as the run produces them
     * if one is broadcasting. Null when the run is unknown.
     */
    fun streamEventsFrom(runId: String, after: Long): Flow<Pair<Long, AgentEvent>>? {
        events.subscribe(runId, after)?.let { return it }
        // No live stream registered: fall back to the persisted log.
        val turnStore = store ?: return null
        // An unknown turn, or a failing lookup, gives null rather than an empty flow.
        runCatching { turnStore.findTurn(runId) }.getOrNull() ?: return null
        // The log is read again on each collection, on the IO dispatcher.
        return flow {
                turnStore.eventsAfter(runId, after).forEach { (sequence, payload) ->
                    emit(sequence to Json.mapper.readValue(payload, AgentEvent::class.java))
                }
            }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Registers a run with a broadcast and a stored turn, and returns its id. [runner] is
     * launched once [launchPending] is called for that id.
     */
    fun startRun(
        kind: String,
        person: String,
        repo: String,
        range: String,
        onDone: (String) -> Unit = {},
        runner: suspend (suspend (SessionStep) -> Unit) -> AgentEvent,
    ): String {
        val runId = UUID.randomUUID().toString()
        events.open(runId)
        counters[runId] = AtomicLong()
        // If the insert fails, the run still proceeds and its events are only broadcast.
        runCatching {
            store?.insertTurn(
                repo,
                StoredTurn(
                    id = runId,
                    kind = kind,
                    person = person,
                    range = range,
                    state = "running",
                    startedAt = clock(),
                    null,
                ),
            )
        }
        appendEvent(runId, AgentEvent(type = "started", runId = runId))
        pendingLaunches[runId] = {
            launchRun(runId, onDone, runner)
        }
        return runId
    }

    /** Launches the pending run [runId]; a no-op if it was already launched or is unknown. */
    fun launchPending(runId: String) {
        // ConcurrentHashMap.remove hands the launcher to a single caller, so the runner launches
        // at most once even under concurrent calls.
        pendingLaunches.remove(runId)?.invoke()
    }

    /** Assigns the next sequence number, persists the event, and broadcasts it to the run's stream. */
    private fun appendEvent(runId: String, event: AgentEvent) {
        // The event is broadcast even when no counter exists, but it is persisted only while the
        // run's counter is present.
        events.publish(runId, event)
        // AtomicLong starts at 0, so "started" gets sequence 1 and each later event the next
        // number.
        val sequence = counters[runId]?.incrementAndGet() ?: return
        runCatching {
            store?.appendLog(runId, sequence, Json.write(event))
            when (event.type) {
                "answer", "review" -> store?.finishTurn(runId, "finished", clock())
                "error" -> store?.finishTurn(runId, if (event.error?.code == "DASHBOARD_INTERRUPTED") "interrupted" else "failed", clock())
            }
        }
    }

    /** Launches the run on [scope], independent of any request. */
    private fun launchRun(
        runId: String,
        onFinished: (String) -> Unit,
        runner: suspend (suspend (SessionStep) -> Unit) -> AgentEvent,
    ) {
        scope.launch {
            try {
                // Each step the runner reports becomes its own "step" event with its own sequence
                // number, so clients can show progress before the final event arrives.
                val event = runner { step -> appendEvent(runId, AgentEvent(type = "step", step = AgentStep(step.kind, step.text, step.tool, step.detail))) }
                appendEvent(runId, event)
            } catch (problem: CancellationException) {
                // The error event's code makes appendEvent store the turn as "interrupted" rather
                // than "failed". Rethrowing keeps the coroutine cancelled.
                appendEvent(runId, AgentEvent(type = "error", error = ErrorResponse("DASHBOARD_INTERRUPTED", "The app stopped while this ran. Run it again.")))
                throw problem
            } catch (problem: ApiException) {
                appendEvent(runId, AgentEvent(type = "error", error = ErrorResponse(problem.code, problem.message)))
            } catch (problem: AiOffException) {
                appendEvent(runId, AgentEvent(type = "error", error = ErrorResponse(problem.code, problem.message)))
            } catch (problem: Exception) {
                // Uses only the first line of the message, or the class name when there is no
                // message.
                val detail = problem.message?.lineSequence()?.firstOrNull() ?: problem::class.simpleName.orEmpty()
                appendEvent(runId, AgentEvent(type = "error", error = ErrorResponse("DASHBOARD_FAILED", detail)))
            } finally {
                // onFinished runs before "done", while the stream is still open.
                onFinished(runId)
                // Terminal marker: closes every stream broadcasting this run.
                appendEvent(runId, AgentEvent(type = "done", runId = runId))
                // After removal, any further appendEvent for this id is broadcast but never
                // persisted.
                counters.remove(runId)
            }
        }
    }
}
