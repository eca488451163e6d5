/*
 * Builds a snapshot of the open folder's tracked files for the code map. `scan` reads every file
 * once to count its lines, and keeps the text of files that `Imports` can parse. It hands those
 * texts to `Imports.links`, turns the links into per-file fan-in, and builds one `CodeFile` per
 * path, with `PathRules` choosing its module, category and layer. The resulting `CodeMap` keeps
 * the files in sorted path order and works out its layer list once, when it is built.
 */
package com.altatix.codemap

import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path

/**
 * The code map of the open folder: every tracked file with its module, category, language, line
 * count and how many files import it, the import links between files, the modules and the layers.
 */
class CodeMap(
    val files: Map<String, CodeFile>,
    val links: Links,
    private val modules: List<String>,
    private val revision: String,
) {
    /**
     * Hash set copy so `title` checks membership in constant time; `modules` keeps the sorted
     * order for callers.
     */
    private val moduleSet = modules.toHashSet()

    /**
     * Counts files per layer id once; for example, three files with layer "x" give Layer(x, name,
     * 3). Rules without files are dropped and the rules' order is kept.
     */
    private val layers: List<Layer> = files.values.groupingBy { it.layer }.eachCount().let { counts ->
        PathRules.layerRules.mapNotNull { rule -> counts[rule.id]?.let { Layer(rule.id, rule.name, it) } }
    }

    /** The module folders, without the root. */
    fun modules(): List<String> = modules

    /** The layers that hold files, in the rules' order. */
    fun layers(): List<Layer> = layers

    /** A module's title: its folder; "" for the root and for anything that is not a module. */
    fun title(id: String): String = if (id in moduleSet) id else ""

    /** The id of the layer [file] is in. */
    fun pathOf(file: CodeFile): String = file.layer

    /** The revision the map was built from: the head commit of each repository, joined by ",". */
    fun revision(): String = revision

    /**
     * 8 shl 20 is 8 MiB (8 × 1,048,576 bytes).
     */
    companion object {
        /** Files larger than this are not read: they count no lines and import nothing. */
        private const val MAX_READ_BYTES = 8L shl 20

        /**
         * Builds the map of [sources] (each path in the open folder with the file that holds it),
         * reading each file once.
         */
        fun scan(sources: Map<String, Path>, revision: String): CodeMap {
            // Sorting makes module detection and the `LinkedHashMap` below follow path order, so
            // repeated scans give the same order.
            val paths = sources.keys.sorted()
            val modules = modulesOf(paths)
            val texts = HashMap<String, String>()
            val lines = HashMap<String, Int>()
            for (path in paths) {
                // Unreadable, non-regular or oversize files are skipped here but still get a
                // `CodeFile` below, with 0 lines and no outgoing links.
                val bytes = read(sources.getValue(path)) ?: continue
                // A NUL in the first 8 KiB marks a binary file, which has no lines.
                if ((0 until minOf(bytes.size, 8192)).any { bytes[it] == 0.toByte() }) continue
                val newlines = bytes.count { it == '\n'.code.toByte() }
                // A last line without a trailing newline still counts: "a\nb" gives 1 + 1 = 2,
                // "a\n" gives 1, and an empty file gives 0.
                lines[path] = newlines + if (bytes.isNotEmpty() && bytes.last() != '\n'.code.toByte()) 1 else 0
                // Only texts `Imports` parses are decoded (as UTF-8) and kept in memory.
                if (Imports.reads(path)) texts[path] = String(bytes, Charsets.UTF_8)
            }
            val links = Imports.links(paths, texts)
            // Fan-in is the number of links whose target is the path; files nobody imports are
            // absent and default to 0.
            val fanIn = links.groupBy { it.to }.mapValues { (_, into) -> into.size }
            val files = LinkedHashMap<String, CodeFile>()
            for (path in paths) {
                val language = Language.fromPath(path)
                val category = PathRules.categoryOf(path, language)
                files[path] = CodeFile(
                    path = path,
                    module = PathRules.moduleOf(path, modules),
                    category = category,
                    language = language?.id,
                    lines = lines[path] ?: 0,
                    fanIn = fanIn[path] ?: 0,
                    layer = PathRules.pathOf(path, category),
                )
            }
            return CodeMap(files, Links(links), modules, revision)
        }

        /** The folders holding a build file (test fixtures aside); with none, the top folders. */
        private fun modulesOf(paths: List<String>): List<String> {
            // A slash is required, so a build file at the root never makes the root a module; for
            // example, "a/b/<build file>" yields module "a/b".
            val built = paths.filter { path ->
                path.contains('/') && path.substringAfterLast('/') in PathRules.buildFiles &&
                    !PathRules.inTestFolder(path)
            }.map { it.substringBeforeLast('/') }
            if (built.isNotEmpty()) return built.distinct().sorted()
            // Fallback: the first segment of every nested path, skipping dot-folders, so
            // "src/x.kt" gives "src" and ".github/y" gives nothing.
            return paths.filter { it.contains('/') && !it.startsWith(".") }.map { it.substringBefore('/') }.distinct().sorted()
        }

        /**
         * Any I/O failure becomes null, which `scan` treats the same as a skipped file.
         */
        private fun read(file: Path): ByteArray? = runCatching {
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_READ_BYTES) null else Files.readAllBytes(file)
        }.getOrNull()
    }
}
