package app.dashboard

import org.jetbrains.exposed.v1.core.Table

/** Events per turn, keyed by turn id and position. */
object TurnEventTable : Table("dashboard_turn_events") {
    val turnId = varchar("turn_id", 64)
    val position = long("position")
    val event = text("event")
    /**
     * Each turn has at most one event per position.
     */
    override val primaryKey = PrimaryKey(turnId, position)
}
