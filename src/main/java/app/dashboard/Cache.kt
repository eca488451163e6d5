/*
 * Keeps byte blobs in one SQLite file per store, in a table keyed by namespace and key, with each
 * row's write time. Opening the store creates the tables, wipes every row when the stored version
 * differs from the requested one, and deletes expired rows. Reads skip old rows instead of
 * deleting them. A batch write runs in one transaction stamped with a single time. Every use of
 * the one JDBC connection sits inside synchronized(connection), so calls from different threads
 * run one at a time.
 */
package app.dashboard

import com.altatix.cache.CacheReport
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.time.Duration

/**
 * A disk store of bytes, keyed by a namespace (usually a repository path) and a key, in one SQLite
 * file. Made by [CacheBuilder.open].
 */
class Cache internal constructor(
    val name: String,
    file: Path,
    private val version: Int,
    private val ttl: Duration,
    private val clock: () -> Long,
) {
    private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:$file")

    init {
        synchronized(connection) {
            connection.createStatement().use { statement ->
                // Another opening of the same store waits for a write instead of failing.
                statement.execute("PRAGMA busy_timeout = 10000")
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS meta (version INTEGER NOT NULL)")
                statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS entries (namespace TEXT NOT NULL, key TEXT NOT NULL, " +
                        "written INTEGER NOT NULL, bytes BLOB NOT NULL, PRIMARY KEY (namespace, key))",
                )
            }
            // A new file has no meta row, so stored is null, which differs from any version, and
            // the branch below writes the first row. Example: a store written as version 1 and
            // opened with version 2 loses all its entries.
            val stored = connection.createStatement().use { statement ->
                statement.executeQuery("SELECT version FROM meta").use { rows -> if (rows.next()) rows.getInt(1) else null }
            }
            // Entries of another version are in a shape this code no longer reads.
            if (stored != version) {
                connection.createStatement().use { statement ->
                    statement.executeUpdate("DELETE FROM entries")
                    statement.executeUpdate("DELETE FROM meta")
                }
                connection.prepareStatement("INSERT INTO meta (version) VALUES (?)").use { insert ->
                    insert.setInt(1, version)
                    insert.executeUpdate()
                }
            }
            removeExpired()
        }
    }

    fun get(namespace: String, key: String): ByteArray? = load(namespace, listOf(key))[key]

    fun put(namespace: String, key: String, bytes: ByteArray) = save(namespace, mapOf(key to bytes))

    /** The live entries of [keys]; missing and expired keys are left out. */
    fun load(namespace: String, keys: Collection<String>): Map<String, ByteArray> = synchronized(connection) {
        // An entry is live while written > now − ttl. With a 90-day ttl, a row written exactly 90
        // days ago already reads as absent, which matches removeExpired's written <= cutoff.
        val oldest = clock() - ttl.toMillis()
        val found = HashMap<String, ByteArray>()
        connection.prepareStatement("SELECT bytes, written FROM entries WHERE namespace = ? AND key = ?").use { select ->
            for (key in keys.toSet()) {
                select.setString(1, namespace)
                select.setString(2, key)
                select.executeQuery().use { rows ->
                    if (rows.next() && rows.getLong(2) > oldest) found[key] = rows.getBytes(1)
                }
            }
        }
        found
    }

    /** Writes every entry in one transaction, replacing older values. */
    fun save(namespace: String, entries: Map<String, ByteArray>) = synchronized(connection) {
        if (entries.isEmpty()) return@synchronized
        // All rows of one save share this time, so they expire together.
        val now = clock()
        // Turning off auto-commit opens the transaction. The finally block turns it back on, so
        // later single statements such as clear commit on their own again.
        connection.autoCommit = false
        try {
            connection.prepareStatement(
                "INSERT OR REPLACE INTO entries (namespace, key, written, bytes) VALUES (?, ?, ?, ?)",
            ).use { insert ->
                for ((key, bytes) in entries) {
                    insert.setString(1, namespace)
                    insert.setString(2, key)
                    insert.setLong(3, now)
                    insert.setBytes(4, bytes)
                    insert.addBatch()
                }
                insert.executeBatch()
            }
            connection.commit()
        } catch (e: Throwable) {
            // Any failure, an Error included, undoes the whole batch before it propagates, so no
            // partial save remains.
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    fun size(): Int = synchronized(connection) {
        removeExpired()
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT COUNT(*) FROM entries").use { rows -> rows.next(); rows.getInt(1) }
        }
    }

    fun clear() {
        synchronized(connection) {
            // Only the entries are deleted. The meta row stays, so a later opening with the same
            // version keeps using the store.
            connection.createStatement().use { it.executeUpdate("DELETE FROM entries") }
        }
    }

    /** The store's size; it has no entry limit, so the limit is 0. */
    fun report(): CacheReport =
        CacheReport(name, "disk", size(), 0L, "kept ${MetricSink.formatDuration(ttl)} \u00b7 version $version")

    private fun removeExpired() {
        connection.prepareStatement("DELETE FROM entries WHERE written <= ?").use { delete ->
            delete.setLong(1, clock() - ttl.toMillis())
            delete.executeUpdate()
        }
    }
}
