/*
 * Opens a SQLite file through Exposed and runs transactions on it. Writes are serialised by an
 * in-process lock, while reads go straight to a transaction. open prepares the file once by
 * stamping the schema version on a connection that is closed at once. It then connects Exposed and
 * creates the schema's tables.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteDataSource

/**
 * A SQLite file opened through Exposed. Writes run one at a time; reads run beside them (with WAL).
 */
class SqliteDatabase private constructor(
    private val database: Database,
) : AutoCloseable {
    /** The tables of a database, its version (kept in `PRAGMA user_version`) and whether it uses WAL. */
    class Schema(
        val version: Int,
        val entities: List<Table>,
        val walEnabled: Boolean,
    )

    /**
     * Guards write only; being reentrant, it lets a write started inside another write on the same
     * thread proceed.
     */
    private val writes = ReentrantLock()

    /** Runs [block] in a write transaction, after any other write has finished. */
    fun <T> write(block: JdbcTransaction.() -> T): T = writes.withLock { transaction(database) { block() } }

    /** Runs [block] in a transaction of its own, beside any write (SQLite cannot mark a connection read-only once open). */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    override fun close() {
        TransactionManager.closeAndUnregister(database)
    }

    companion object {
        /** Opens (creating it and its folder when missing) the database at [path] with [schema]'s tables. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            // Parent folders come first, since SQLite creates a missing file but not its folders.
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val url = "jdbc:sqlite:${path.toAbsolutePath()}"
            fun source(stampVersion: Boolean) = SQLiteDataSource(
                SQLiteConfig().apply {
                    if (schema.walEnabled) setJournalMode(SQLiteConfig.JournalMode.WAL)
                    if (stampVersion) setUserVersion(schema.version)
                    // A connection waits up to 10,000 ms for another connection's lock before
                    // failing.
                    setBusyTimeout(10_000)
                },
            ).apply { setUrl(url) }
            // One connection stamps the version; the others leave the header alone.
            source(stampVersion = true).connection.close()
            val db = SqliteDatabase(Database.connect(source(stampVersion = false)))
            // Runs under the write lock like any other write, creating the schema's tables.
            db.write { SchemaUtils.create(*schema.entities.toTypedArray()) }
            return db
        }
    }
}
