/*
 * Simulates a restart while a run is still marked running. The first store writes the turn and one
 * log event, then closes. A second store over the same database file calls markInterrupted with a
 * clock fixed at 5.
 */
package app.dashboard

import com.altatix.dashboard.turn.StoredTurn
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class AgentRunnerTest {
    @Test
    fun `a run left running is marked interrupted at the next start`() {
        val file = Files.createTempDirectory("turns").resolve("turns.db")
        TurnStore(SqliteDatabase.open(file, DashboardSchema.schema)).use { store ->
            store.insertTurn("/repo", StoredTurn("run-1", "review", "ana", "30", "running", 1L, null))
            store.appendLog("run-1", 1, """{"type":"started","runId":"run-1"}""")
        }
        TurnStore(SqliteDatabase.open(file, DashboardSchema.schema)).use { store ->
            AgentRunner(CoroutineScope(Dispatchers.Default), store) { 5L }.markInterrupted()
            assertEquals("interrupted", store.findTurn("run-1")?.state)
            // markInterrupted appends two events after the original one, numbered on from it.
            assertEquals(listOf(1L, 2L, 3L), store.eventsAfter("run-1").map { it.first })
            assertEquals(emptyList(), store.runningTurns())
        }
    }
}
