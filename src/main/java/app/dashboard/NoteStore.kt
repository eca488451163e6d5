/*
 * Gives read and write access to text files below a folder that is asked for anew on every call,
 * so a missing folder surfaces as a 404 when the call is made. readFile returns the text with its
 * Digest hash as the version. writeFile compares a caller's version with a fresh hash before
 * overwriting, and returns the hash of what it wrote so the next write can build on it. Both run
 * their blocking file work on the IO dispatcher, interruptible when the coroutine is cancelled.
 */
package app.dashboard

import com.altatix.client.response.EditResponse
import com.altatix.codewriter.Author
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads and writes text files of the open folder by their path in it. A file's version is the
 * hash of its text, so a write built on an older read is refused.
 */
class NoteStore(private val folderProvider: () -> Path?) {

    /** A file's text and the version it had when read. */
    class NoteFile(val text: String, val version: String)

    suspend fun readFile(path: String): NoteFile = runInterruptible(Dispatchers.IO) {
        val text = Files.readString(resolve(path))
        NoteFile(text, Digest.hash(text))
    }

    /**
     * Writes [content] as the whole file, creating it and its folders when needed. With a
     * [baseVersion] the file must still be as it was read: otherwise 409 and nothing is written.
     * [author] is who the write is made for.
     */
    suspend fun writeFile(filePath: String, content: String, baseVersion: String? = null, author: Author): EditResponse =
        runInterruptible(Dispatchers.IO) { write(resolve(filePath), filePath, content, baseVersion) }

    private fun write(file: Path, filePath: String, content: String, baseVersion: String?): EditResponse {
        if (baseVersion != null) {
            // A missing file hashes to null, which never equals a non-null baseVersion. A
            // versioned write to a file deleted since it was read is therefore refused too.
            val now = if (Files.exists(file)) Digest.hash(Files.readString(file)) else null
            if (now != baseVersion) {
                throw ApiException("DASHBOARD_NOTE_STALE", "$filePath changed since it was read: read it again.", 409)
            }
        }
        // Creates any missing folders on the way to the file; folders that already exist are left
        // as they are.
        file.parent?.let { Files.createDirectories(it) }
        Files.writeString(file, content)
        // The returned version is the hash of the content just written, the same value a following
        // readFile of that text reports.
        return EditResponse(filePath, Digest.hash(content))
    }

    /** [path] in the open folder. */
    private fun resolve(path: String): Path =
        (folderProvider() ?: throw HttpStatusException(404, "No folder open")).resolve(path)
}
