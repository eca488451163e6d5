/*
 * Drives the command-line entry run with a sample repository, a home folder under a temporary root
 * and empty standard input, then checks the exit code and the one JSON line printed.
 */
package app

import com.altatix.dashboard.ManagerFixture
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The start: one command answers JSON and exits 0; the code's own error, or an argument left out that the
 * method needs, answers the error JSON and exits 1.
 */
class MainTest {
    private val root = createTempDirectory("start")
    private val repository = ManagerFixture.sampleRepository(Files.createDirectory(root.resolve("shop")))
    /**
     * DASHBOARD_HOME points the run at a home folder under the same temporary root.
     */
    private val env = mapOf("DASHBOARD_HOME" to root.resolve("home").toString())

    private fun start(vararg args: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        // The repository path always comes first, then the command name and its key=value
        // arguments.
        val code = run(arrayOf(repository.toString(), *args), env, "".byteInputStream(), PrintStream(out, true))
        return code to out.toString().trim()
    }

    @Test
    fun `a command prints its result as JSON`() {
        val (code, out) = start("branches")
        assertEquals(0, code)
        // The fixture repository is expected to list main before feature.
        assertTrue(out.startsWith("{\"branches\":[\"main\",\"feature\"]"), out)
    }

    @Test
    fun `the code's own error prints the error JSON`() {
        val (code, out) = start("selectBranch", "branch=nope")
        assertEquals(1, code)
        assertEquals("""{"error":{"code":"DASHBOARD_UNKNOWN_BRANCH","message":"No branch called nope here.","status":400}}""", out)
    }

    @Test
    fun `a left-out argument takes the method's default, else must be given`() {
        // hotSpots runs with only range given, while commitDetail without sha fails with
        // DASHBOARD_BAD_ARGUMENT.
        assertEquals(0, start("hotSpots", "range=30").first)
        assertEquals(
            1 to """{"error":{"code":"DASHBOARD_BAD_ARGUMENT","message":"commitDetail needs sha=.","status":400}}""",
            start("commitDetail", "range=30"),
        )
    }
}
