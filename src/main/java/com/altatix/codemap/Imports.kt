/*
 * Turns file texts into import links between known paths. `links` first builds lookup indexes from
 * all inputs: JVM package names and declared names, plus every path tail of each Python file. It
 * then sends each read file to the matcher for its language, which returns target paths. Self
 * links are dropped and duplicates are collapsed. Only files present in `texts` can be link
 * sources, and only paths in `paths` can be targets.
 */
package com.altatix.codemap

import com.altatix.sourceparser.Language

/**
 * Finds which files a file imports: Kotlin and Java imports by package and declared name,
 * JavaScript and TypeScript relative imports by path, and Python imports by module path.
 */
internal object Imports {

    private val jvm = setOf(Language.KOTLIN, Language.JAVA)
    private val script = setOf(Language.JAVASCRIPT, Language.TYPESCRIPT, Language.VUE, Language.SVELTE)

    private val packageLine = Regex("""^\s*package\s+([\w.`]+)""", RegexOption.MULTILINE)
    /**
     * Group 2 captures a trailing ".*", which marks a star import; an "as" alias after the name is
     * not matched.
     */
    private val importLine = Regex("""^\s*import\s+(?:static\s+)?([\w.`]+)(\.\*)?""", RegexOption.MULTILINE)

    // Top-level declarations only: a Kotlin file may declare names other than its own.
    private val declaration = Regex(
        """^(?:(?:public|internal|private|protected|open|abstract|sealed|data|enum|annotation|inline|value|inner|expect|actual|const|final|suspend|operator|infix|tailrec|external)\s+)*""" +
            """(?:class|interface|object|typealias|fun|val|var)\s+(?:<[^>]*>\s*)?(?:[\w.]+\.)?(\w+)""",
        RegexOption.MULTILINE,
    )
    /**
     * Only specifiers beginning with "./" or "../" match, so bare package imports never link.
     */
    private val scriptImport = Regex("""(?:\bfrom\s*|\bimport\s*\(?\s*|\brequire\s*\(\s*)['"](\.{1,2}/[^'"]*)['"]""")
    /**
     * Candidates are tried in this order and the first known path wins: "./util" resolves to
     * "util" itself, then "util.ts", before "util/index.ts".
     */
    private val scriptExtensions = listOf("", ".ts", ".tsx", ".js", ".jsx", ".mjs", ".cjs", ".vue", ".svelte", "/index.ts", "/index.tsx", "/index.js", "/index.jsx")
    private val pythonFrom = Regex("""^\s*from\s+(\.*)([\w.]*)\s+import\s+([\w, ()*]+)""", RegexOption.MULTILINE)
    private val pythonImport = Regex("""^\s*import\s+([\w.]+(?:\s*,\s*[\w.]+)*)""", RegexOption.MULTILINE)

    /** Whether the text of [path] is read for imports. */
    fun reads(path: String): Boolean = Language.fromPath(path).let { it in jvm || it in script || it == Language.PYTHON }

    /** The links between [paths], from the [texts] of the files read. */
    fun links(paths: List<String>, texts: Map<String, String>): List<Link> {
        val known = paths.toHashSet()
        val packages = HashMap<String, String>()
        // Each declared name in its package ("a.b.Name") and the files declaring it.
        val declared = HashMap<String, MutableSet<String>>()
        val byPackage = HashMap<String, MutableSet<String>>()
        // Only JVM files feed the declaration index; files without a package line go under the
        // empty package.
        for ((path, text) in texts) {
            if (Language.fromPath(path) !in jvm) continue
            val pkg = packageLine.find(text)?.groupValues?.get(1)?.replace("`", "") ?: ""
            packages[path] = pkg
            byPackage.getOrPut(pkg) { HashSet() }.add(path)
            val prefix = if (pkg.isEmpty()) "" else "$pkg."
            // The file name's stem is added too, so "Foo.kt" registers pkg.Foo even if it declares
            // no Foo.
            val names = declaration.findAll(text).map { it.groupValues[1] } +
                path.substringAfterLast('/').substringBeforeLast('.')
            // Several files may declare the same qualified name; an import of it links to all of
            // them.
            names.forEach { declared.getOrPut(prefix + it) { HashSet() }.add(path) }
        }
        // Each Python file under every tail of its path ("a/b.py", "b.py"), for imports from any source folder.
        val pythonTails = HashMap<String, MutableList<String>>()
        for (path in paths) {
            if (Language.fromPath(path) != Language.PYTHON) continue
            val segments = path.split('/')
            // For example, "a/b/c.py" is registered under "a/b/c.py", "b/c.py" and "c.py".
            segments.indices.forEach { pythonTails.getOrPut(segments.drop(it).joinToString("/")) { ArrayList() }.add(path) }
        }
        val links = LinkedHashSet<Link>()
        for ((path, text) in texts) {
            val targets = when (Language.fromPath(path)) {
                in jvm -> jvmTargets(text, declared, byPackage)
                in script -> scriptTargets(path, text, known)
                Language.PYTHON -> pythonTargets(path, text, known, pythonTails)
                else -> emptySet()
            }
            // Links to the importing file itself are dropped; the set collapses duplicates while
            // keeping first-seen order.
            targets.filter { it != path }.forEach { links.add(Link(path, it)) }
        }
        return links.toList()
    }

    /** "a.b.C.d" names the file declaring a.b.C.d, else a.b.C, …; a star import of a package names its files. */
    private fun jvmTargets(text: String, declared: Map<String, Set<String>>, byPackage: Map<String, Set<String>>): Set<String> {
        val targets = HashSet<String>()
        for (match in importLine.findAll(text)) {
            val name = match.groupValues[1].replace("`", "")
            var parts = name.split('.')
            var found: Set<String>? = null
            // Trimming stops at two segments, so a one-segment name never matches a declaration.
            while (parts.size >= 2 && found == null) {
                found = declared[parts.joinToString(".")]
                parts = parts.dropLast(1)
            }
            // Only when nothing declared matched does a star import fall back to the package:
            // "a.b.*" links every file whose package is "a.b".
            if (found == null && match.groupValues[2].isNotEmpty()) found = byPackage[name]
            found?.let(targets::addAll)
        }
        return targets
    }

    private fun scriptTargets(path: String, text: String, known: Set<String>): Set<String> =
        scriptImport.findAll(text).mapNotNull { match ->
            val base = resolve(path.substringBeforeLast('/', ""), match.groupValues[1]) ?: return@mapNotNull null
            scriptExtensions.map { base + it }.firstOrNull { it in known }
        }.toSet()

    /** "from a.b import c" names a/b/c.py, a/b.py or a/b/__init__.py, at the root or below any folder; dots make it relative. */
    private fun pythonTargets(path: String, text: String, known: Set<String>, tails: Map<String, List<String>>): Set<String> {
        val dir = path.substringBeforeLast('/', "")
        val modules = ArrayList<Pair<String?, String>>()
        for (match in pythonFrom.findAll(text)) {
            val dots = match.groupValues[1].length
            val from = match.groupValues[2].replace('.', '/')
            // One dot is the file's own folder, each further dot one folder up.
            val base = if (dots == 0) null else resolve(dir, "./" + "../".repeat(dots - 1)) ?: continue
            // "c as d" yields "c"; "*" and empty pieces are dropped.
            val names = match.groupValues[3].split(',').map { it.trim(' ', '(', ')').substringBefore(' ') }.filter { it.isNotEmpty() && it != "*" }
            names.forEach { modules.add(base to listOf(from, it).filter(String::isNotEmpty).joinToString("/")) }
            // The module itself is also tried, so "from a import f", where f is a function, still
            // links to a.py; "from . import c" only tries "c".
            if (from.isNotEmpty()) modules.add(base to from)
        }
        // "import a.b, c" adds "a/b" and "c" as absolute modules.
        pythonImport.findAll(text).forEach { match ->
            match.groupValues[1].split(',').forEach { modules.add(null to it.trim().replace('.', '/')) }
        }
        val targets = HashSet<String>()
        for ((base, module) in modules) {
            val candidates = listOf("$module.py", "$module/__init__.py").map { if (base.isNullOrEmpty()) it else "$base/$it" }
            // Relative modules must match an exact known path. Absolute ones match any file whose
            // path ends with the candidate, for example "src/a/b.py" for "a/b.py".
            targets += if (base != null) {
                candidates.filter { it in known }
            } else {
                candidates.flatMap { tails[it].orEmpty() }
            }
        }
        return targets
    }

    /** [relative] ("./x", "../y/z") against the folder [dir]; null when it climbs above the root. */
    private fun resolve(dir: String, relative: String): String? {
        // For example, resolve("x/y", "../z") gives "x/z", and resolve("", "../z") gives null.
        val parts = if (dir.isEmpty()) ArrayList() else dir.split('/').toMutableList()
        for (segment in relative.split('/')) {
            when (segment) {
                "", "." -> {}
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.size - 1)
                else -> parts.add(segment)
            }
        }
        return parts.joinToString("/")
    }
}
