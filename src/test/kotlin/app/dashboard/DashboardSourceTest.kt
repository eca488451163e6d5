/*
 * Builds a real Git repository in a temporary folder, maps it through DashboardSource over a
 * TreeClient, and checks the resulting code map. The checks cover modules, each file's category,
 * language, line and fan-in counts, and import links, and confirm that only committed files
 * appear. It then checks that current() hands back the same map while HEAD stays put and builds a
 * new one after another commit.
 */
package app.dashboard

import app.AreaIndex
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git

class DashboardSourceTest {

    /**
     * Creates any missing parent folders first, so nested paths such as api/src/main/kotlin/a can
     * be written in one call.
     */
    private fun Path.write(path: String, text: String) = resolve(path).createParentDirectories().writeText(text)

    @Test
    fun `maps the tracked files with modules, categories, lines and imports, and rebuilds when the head moves`() = runBlocking {
        val folder = Files.createTempDirectory("codemap-test")
        folder.write("api/build.gradle.kts", "")
        folder.write("api/src/main/kotlin/a/Api.kt", "package a\n\nimport b.Core\n\nclass Api(val core: Core)\n")
        folder.write("core/build.gradle.kts", "")
        folder.write("core/src/main/kotlin/b/Core.kt", "package b\n\nclass Core\n")
        folder.write("core/src/test/kotlin/b/CoreTest.kt", "package b\n\nclass CoreTest\n")
        folder.write("web/app.ts", "import { f } from './util'\n")
        folder.write("web/util.ts", "export const f = 1\n")
        folder.write("README.md", "# Title\n")
        folder.write("Dockerfile", "FROM scratch\n")
        folder.write("data/rows.csv", "a,b\n1,2\n")
        val git = Git.init().setDirectory(folder.toFile()).call()
        git.add().addFilepattern(".").call()
        git.commit().setMessage("first").setAuthor("A", "a@example.com").setCommitter("A", "a@example.com").call()
        // Written after the first commit and never staged, so the map built from that commit must
        // leave it out.
        folder.write("untracked.kt", "class Untracked\n")

        val source = DashboardSource(TreeClient(folder))
        val map = source.current()

        // Only api and core carry a build.gradle.kts; web has none, so it is not listed as a
        // module.
        assertEquals(listOf("api", "core"), map.modules())
        val core = map.files.getValue("core/src/main/kotlin/b/Core.kt")
        // Core.kt has three lines (package, blank, class) and a single importer, Api.kt through
        // import b.Core, hence fan-in 1.
        assertEquals(listOf("core", "code", "kotlin", "3", "1"), listOf(core.module, core.category, core.language, "${core.lines}", "${core.fanIn}"))
        assertEquals(listOf("api/src/main/kotlin/a/Api.kt"), map.links[core.path]?.map { it.from })
        assertEquals(1, map.files.getValue("web/util.ts").fanIn)
        val categories = listOf("core/src/test/kotlin/b/CoreTest.kt", "README.md", "Dockerfile", "data/rows.csv", "api/build.gradle.kts")
            .map { map.files.getValue(it).category }
        assertEquals(listOf("test", "doc", "infra", "data", "config"), categories)
        assertEquals("ui", map.pathOf(map.files.getValue("web/app.ts")))
        assertEquals(false, "untracked.kt" in map.files)
        assertEquals("core", AreaIndex.of(map).areaOf("core/src/new/File.kt"))

        // Asked again with HEAD unchanged, the source returns the identical instance instead of
        // rebuilding.
        assertSame(map, source.current())
        git.add().addFilepattern("untracked.kt").call()
        git.commit().setMessage("second").setAuthor("A", "a@example.com").setCommitter("A", "a@example.com").call()
        val moved = source.current()
        assertNotSame(map, moved)
        assertEquals(true, "untracked.kt" in moved.files)
        git.close()
    }
}
