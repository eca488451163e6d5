/*
 * Declares the dashboard SQLite schema at version 2, with both tables and WAL enabled.
 */
package app.dashboard

import com.altatix.sqlite.SqliteDatabase

object DashboardSchema {
    val schema = SqliteDatabase.Schema(
        version = 2,
        entities = listOf(TurnsTable, TurnEventTable),
        walEnabled = true,
    )
}
