/*
 * Persists dashboard turns in one table and their numbered event lines in a second, using
 * database.write for inserts and updates and database.read for queries. insertTurn gives each turn
 * a sequence number that latestTurn later uses to pick the newest turn for a workspace, kind,
 * person and range combination. A turn's state and end time are set when it is inserted and can be
 * changed later by finishTurn. runningTurns selects rows whose state is exactly "running".
 */
package app.dashboard

import com.altatix.dashboard.turn.StoredTurn
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greater
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

// Stores dashboard turns and their append-only log entries. Insert a stored turn,
// finish it, find by id / latest, list running, plus the turn log.
class TurnStore(
    private val database: SqliteDatabase,
) : AutoCloseable {
    /**
     * The sequence is counted over the whole table, not per workspace, and both the lookup and the
     * insert run inside the same database.write call.
     */
    fun insertTurn(
        workspace: String,
        turn: StoredTurn,
    ): InsertStatement<Number> =
        database.write {
            // Sequence continues after the highest stored one, starting at 1.
            val nextSequence = (TurnsTable.selectAll().orderBy(TurnsTable.sequence, SortOrder.DESC).limit(1).firstOrNull()?.get(TurnsTable.sequence) ?: 0L) + 1L
            // Because id is the primary key, inserting a turn whose id is already stored fails
            // instead of replacing the row.
            TurnsTable.insert { statement ->
                statement[TurnsTable.sequence] = nextSequence
                statement[TurnsTable.id] = turn.id
                statement[TurnsTable.workspace] = workspace
                statement[TurnsTable.kind] = turn.kind
                statement[TurnsTable.person] = turn.person
                statement[TurnsTable.range] = turn.range
                statement[TurnsTable.state] = turn.state
                statement[TurnsTable.startedAt] = turn.startedAt
                statement[TurnsTable.endedAt] = turn.endedAt
            }
        }

    /**
     * The position comes from the caller; eventsAfter filters and orders on it rather than on
     * insertion order.
     */
    fun appendLog(
        turnId: String,
        position: Long,
        event: String,
    ): InsertStatement<Number> =
        database.write {
            TurnEventTable.insert { statement ->
                statement[TurnEventTable.turnId] = turnId
                statement[TurnEventTable.position] = position
                statement[TurnEventTable.event] = event
            }
        }

    /**
     * Returns the number of rows changed: 0 when no turn has this id, and at most 1 because id is
     * the primary key.
     */
    fun finishTurn(
        id: String,
        state: String,
        endedAt: Long,
    ): Int =
        database.write {
            TurnsTable.update({ TurnsTable.id eq id }) { statement ->
                statement[TurnsTable.state] = state
                statement[TurnsTable.endedAt] = endedAt
            }
        }

    fun findTurn(id: String): StoredTurn? =
        database.read {
            TurnsTable.selectAll().where { TurnsTable.id eq id }.firstOrNull()?.toTurn()
        }

    /**
     * The highest sequence wins, so the most recently inserted matching turn is returned whatever
     * its startedAt; null when nothing matches.
     */
    fun latestTurn(
        workspace: String,
        kind: String,
        person: String,
        range: String,
    ): StoredTurn? =
        database.read {
            TurnsTable.selectAll().where {
                (TurnsTable.workspace eq workspace) and
                    (TurnsTable.kind eq kind) and
                    (TurnsTable.person eq person) and
                    (TurnsTable.range eq range)
            }.orderBy(TurnsTable.sequence, SortOrder.DESC).limit(1).firstOrNull()?.toTurn()
        }

    /**
     * The comparison is strict: with positions 1 to 5 and sinceSequence 3, only 4 and 5 come back,
     * in ascending order; an empty list means nothing newer.
     */
    fun eventsAfter(
        turnId: String,
        sinceSequence: Long = 0L,
    ): List<Pair<Long, String>> =
        database.read {
            TurnEventTable.selectAll().where { (TurnEventTable.turnId eq turnId) and (TurnEventTable.position greater sinceSequence) }
                .orderBy(TurnEventTable.position, SortOrder.ASC)
                .map { it[TurnEventTable.position] to it[TurnEventTable.event] }
        }

    /**
     * Only the exact lowercase text "running" matches.
     */
    fun runningTurns(): List<StoredTurn> =
        database.read {
            TurnsTable.selectAll().where { TurnsTable.state eq "running" }.map { it.toTurn() }
        }

    /**
     * The workspace and sequence columns are not copied into the StoredTurn.
     */
    private fun ResultRow.toTurn() =
        StoredTurn(
            id = this[TurnsTable.id],
            kind = this[TurnsTable.kind],
            person = this[TurnsTable.person],
            range = this[TurnsTable.range],
            state = this[TurnsTable.state],
            startedAt = this[TurnsTable.startedAt],
            endedAt = this[TurnsTable.endedAt],
        )

    /**
     * Closing the store also closes the database passed to the constructor.
     */
    override fun close() {
        database.close()
    }
}
