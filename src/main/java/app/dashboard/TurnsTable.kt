/*
 * Declares the dashboard turns table, keyed by text id, with an index on workspace.
 */
package app.dashboard

import org.jetbrains.exposed.v1.core.Table

/** An in-progress / finished turn row (`id` text key). */
object TurnsTable : Table("dashboard_turns") {
    val id = varchar("id", 64)
    val workspace = varchar("workspace", 1024).index()
    val kind = varchar("kind", 16)
    val person = varchar("person", 512)
    val range = varchar("range", 16)
    val state = varchar("state", 16)
    val startedAt = long("started_at")
    /**
     * Assigned by TurnStore.insertTurn; the schema declares neither uniqueness nor an index for
     * it.
     */
    val sequence = long("sequence")
    /**
     * Nullable; finishTurn fills it in.
     */
    val endedAt = long("ended_at").nullable()

    override val primaryKey = PrimaryKey(id)
}
