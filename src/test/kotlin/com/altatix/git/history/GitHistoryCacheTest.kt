/*
 * Builds a small Git repository in a temporary folder with JGit and checks what GitHistoryCache
 * reads back from it. The commit helper writes or removes the given files, stages them, and
 * commits under one identity whose time is a fixed base plus whole days, so every time and offset
 * asserted is known in advance. The test adds a text and a binary file, renames with an edit,
 * commits on a side branch and on main, merges, loads main's history, and last asks DataSource for
 * what d removed.
 */
package com.altatix.git.history

import app.HistoryStore
import app.dashboard.DataSource
import com.altatix.git.GitRemoval
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.MergeCommand
import org.eclipse.jgit.lib.PersonIdent

class GitHistoryCacheTest {
    private val dir: Path = Files.createTempDirectory("git-history")
    private val git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()

    private fun commit(who: String, day: Long, message: String, files: Map<String, ByteArray?>): String {
        files.forEach { (path, bytes) ->
            val file = dir.resolve(path)
            if (bytes == null) {
                git.rm().addFilepattern(path).call()
            } else {
                Files.createDirectories(file.parent)
                Files.write(file, bytes)
                git.add().addFilepattern(path).call()
            }
        }
        // Day 3 gives 1_700_000_000 + 259_200 = 1_700_259_200 seconds, the 1_700_259_200_000 ms
        // asserted for d; the +02:00 zone is the 120 offset minutes asserted.
        val ident = PersonIdent(who, "$who@example.com", Instant.ofEpochSecond(1_700_000_000L + day * 86_400), ZoneId.of("+02:00"))
        return git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).call().name
    }

    @Test
    fun `counts files, renames, binaries, merges and removals`() = runBlocking {
        val lines = (1..10).map { "line $it" }
        // The ten lines give the 10 added lines expected for src/a.kt; img.bin holds zero bytes
        // and is expected as binary with no line counts.
        val a = commit("ana", 0, "Add a", mapOf(
            "src/a.kt" to lines.joinToString("\n", postfix = "\n").toByteArray(),
            "img.bin" to byteArrayOf(0, 1, 2, 0, 3),
        ))
        val renamed = lines.dropLast(1) + "line ten"
        val b = commit("bo", 1, "Move a\n\nWhy it moved.\n\nCo-authored-by: ana <ana@example.com>", mapOf(
            "src/a.kt" to null,
            "src/b.kt" to renamed.joinToString("\n", postfix = "\n").toByteArray(),
        ))
        git.branchCreate().setName("feature").call()
        git.checkout().setName("feature").call()
        val c = commit("ana", 2, "Add c", mapOf("src/c.kt" to "c\n".toByteArray()))
        git.checkout().setName("main").call()
        val d = commit("bo", 3, "Drop first line", mapOf(
            "src/b.kt" to renamed.drop(1).joinToString("\n", postfix = "\n").toByteArray(),
        ))
        // The merge commit is expected first and alone with the merge flag; c, reached only
        // through it, is expected off the mainline.
        git.merge().include(git.repository.resolve("feature")).setFastForward(MergeCommand.FastForwardMode.NO_FF)
            .setMessage("Merge feature").call()

        val scope = CoroutineScope(Dispatchers.IO)
        val history = GitHistoryCache(scope, DataSource(), HistoryStore.none()).load(dir, null, "main")!!
        scope.cancel()
        val bySha = history.commits.associateBy { it.sha }

        assertEquals(listOf(true, false, false, false, false), history.commits.map { it.merge })
        assertEquals(setOf(a, b, d, history.head), history.commits.filter { it.mainline }.map { it.sha }.toSet())
        assertEquals(false, bySha.getValue(c).mainline)
        assertEquals(
            setOf(GitFileChange("src/a.kt", null, "added", 10, 0, false, "src/b.kt"), GitFileChange("img.bin", null, "added", 0, 0, true)),
            bySha.getValue(a).files.toSet(),
        )
        assertEquals(listOf(GitFileChange("src/b.kt", "src/a.kt", "renamed", 1, 1, false)), bySha.getValue(b).files)
        assertEquals(listOf("Co-authored-by: ana <ana@example.com>"), bySha.getValue(b).footer)
        assertEquals(1, bySha.getValue(b).bodyLines)
        assertEquals(120, bySha.getValue(d).offsetMinutes)
        assertEquals(1_700_000_000_000L + 3 * 86_400_000L, bySha.getValue(d).authored)

        val removals = DataSource().open(dir)!!.use { it.removals(d) }
        assertEquals(listOf(GitRemoval("src/b.kt", a, 1)), removals)
    }
}
