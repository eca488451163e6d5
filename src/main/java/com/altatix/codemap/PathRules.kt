/*
 * Decides from a relative path alone which module, category and layer a file falls in. categoryOf
 * sorts a file into one of seven categories, using the language found by Language.fromPath. pathOf
 * then places a code file in a code layer by its folders and maps every other category to the
 * layer of the same id, so layerRule finds every id either one returns. moduleOf picks the deepest
 * of the module folders it is given.
 */
package com.altatix.codemap

import com.altatix.sourceparser.Language

/** Path rules of the code map: the module, category and layer of a path when the map has no entry for it. */
object PathRules {

    /** A named layer and the folder names that put a code file in it. */
    class LayerRule(val id: String, val name: String, val folders: Set<String>)

    /** Files whose folder holds one of these is a module of its own. */
    val buildFiles: Set<String> = setOf(
        "pom.xml", "build.gradle", "build.gradle.kts", "package.json", "Cargo.toml", "go.mod",
        "pyproject.toml", "setup.py", "Gemfile", "composer.json", "mix.exs", "pubspec.yaml",
        "CMakeLists.txt", "build.sbt", "Package.swift",
    )

    /**
     * Every build file also counts as config, so a package.json outside an infra folder is config.
     */
    private val configNames = buildFiles + setOf(
        "settings.gradle", "settings.gradle.kts", "gradle.properties", "gradlew", "gradlew.bat", "mvnw", "mvnw.cmd",
        "Makefile", "setup.cfg", "tsconfig.json", "go.sum", "Cargo.lock", "Gemfile.lock", "yarn.lock",
        "package-lock.json", "pnpm-lock.yaml", "poetry.lock", "requirements.txt",
    )
    private val configExtensions = setOf(
        "json", "json5", "yaml", "yml", "toml", "ini", "cfg", "conf", "properties", "xml", "env", "lock", "editorconfig",
    )
    private val docNames = setOf("readme", "license", "licence", "changelog", "contributing", "notice", "authors", "copying")
    private val docExtensions = setOf("md", "markdown", "rst", "adoc", "asciidoc", "txt", "org", "rtf")
    private val docFolders = setOf("doc", "docs", "documentation")
    private val dataExtensions = setOf(
        "csv", "tsv", "jsonl", "ndjson", "parquet", "avro", "orc", "arrow", "db", "sqlite", "sqlite3",
        "xls", "xlsx", "npy", "npz", "h5", "hdf5", "pkl", "pickle",
    )
    /**
     * Folders are compared after lowercasing, so androidTest and testFixtures match.
     */
    private val testFolders = setOf("test", "tests", "__tests__", "spec", "specs", "androidtest", "testfixtures", "e2e")
    /**
     * Matched on the name with its case kept, and only for files with a language: FooTest.kt,
     * FooTests.kt, test_foo.py, foo.spec.ts and FooIT.java all match.
     */
    private val testName = Regex(
        """(^test_.*|.*_test\.[^.]+$|.*_spec\.[^.]+$|.*\.(test|spec)\.[^.]+$|.*Tests?\.[^.]+$|.*IT\.[^.]+$|.*Spec\.[^.]+$)""",
    )
    /**
     * Any file below these folders is infra, code included.
     */
    private val infraFolders = setOf(".github", ".gitlab", ".circleci", ".buildkite", "k8s", "kubernetes", "helm", "charts", "terraform", "ansible")
    // Code in these folders is often a package of the program itself, so only their other files are infra.
    private val deployFolders = setOf("infra", "deploy", "deployment", "ops")
    private val infraName = Regex(
        """(?i)(dockerfile.*|.*\.dockerfile|docker-compose.*|compose\.ya?ml|\.gitlab-ci\.yml|\.travis\.yml|jenkinsfile|procfile|\.dockerignore|.*\.(tf|tfvars|hcl))""",
    )

    /** The layers of code files, tried in order on the file's folders, deepest first. */
    private val codeLayers = listOf(
        LayerRule("ui", "User interface", setOf("ui", "web", "webapp", "frontend", "components", "views", "view", "pages", "screens", "widgets", "templates", "static", "public", "styles", "assets")),
        LayerRule("api", "API", setOf("api", "apis", "controller", "controllers", "routes", "router", "handlers", "handler", "endpoints", "rest", "graphql", "grpc", "server", "http", "resources")),
        LayerRule("storage", "Storage", setOf("db", "database", "dao", "repository", "repositories", "persistence", "storage", "store", "stores", "migrations", "schema")),
        LayerRule("domain", "Domain", setOf("domain", "model", "models", "entity", "entities", "core", "service", "services", "usecases", "business", "logic")),
        LayerRule("util", "Utilities", setOf("util", "utils", "common", "shared", "lib", "libs", "helpers", "helper", "support", "internal")),
        LayerRule("cli", "Scripts and tools", setOf("cli", "cmd", "bin", "scripts", "script", "tools", "tool")),
    )

    /** The layer of each category that is not code, and of code no folder places. */
    private val categoryLayers = listOf(
        LayerRule("code", "Other code", emptySet()),
        LayerRule("test", "Tests", emptySet()),
        LayerRule("doc", "Docs", emptySet()),
        LayerRule("config", "Build and config", emptySet()),
        LayerRule("infra", "Infrastructure", emptySet()),
        LayerRule("data", "Data", emptySet()),
        LayerRule("other", "Other files", emptySet()),
    )

    /** Every layer, in the order the map lists them. */
    val layerRules: List<LayerRule> = codeLayers + categoryLayers

    /** The longest of [modules] that holds [path]; "" (the root) when none does. */
    fun moduleOf(path: String, modules: Collection<String>): String =
        modules.filter { it.isNotEmpty() && path.startsWith("$it/") }.maxByOrNull { it.length } ?: ""

    /** One of code, test, doc, config, infra, data and other. */
    fun categoryOf(path: String, language: Language?): String {
        val name = path.substringAfterLast('/')
        val folders = path.split('/').dropLast(1).map { it.lowercase() }
        // Only the text after the last dot counts, lowercased; a name with no dot has an empty
        // extension, and a dotfile such as .env gets env.
        val extension = if (name.contains('.')) name.substringAfterLast('.').lowercase() else ""
        // The branches run in order and the first match wins: a Dockerfile under tests is infra,
        // requirements.txt is config rather than doc, and a code file under docs is doc.
        return when {
            // A code file such as deploy/main.go falls through to the later checks, while
            // deploy/values.yaml has no language and so is infra.
            infraName.matches(name) || folders.any { it in infraFolders } ||
                (language == null && folders.any { it in deployFolders }) -> "infra"
            name in configNames -> "config"
            inTestFolder(path) || (language != null && testName.matches(name)) -> "test"
            // Document names count only for files without a language and are compared before the
            // first dot, so LICENSE and CHANGELOG are docs.
            extension in docExtensions || (language == null && name.substringBefore('.').lowercase() in docNames) ||
                folders.any { it in docFolders } -> "doc"
            language != null -> "code"
            // Reached only by files with no language; a leading dot makes such a name config, as
            // with .gitignore.
            extension in configExtensions || name.startsWith(".") -> "config"
            extension in dataExtensions -> "data"
            else -> "other"
        }
    }

    /** The id of the layer that holds a file of [category] at [path]. */
    fun pathOf(path: String, category: String): String {
        // Each non-code category is also its layer id, one of the ids in categoryLayers.
        if (category != "code") return category
        // Folders are tried deepest first, and within one folder the first rule in codeLayers
        // wins: src/api/models/User.kt is domain, because models is reached before api.
        val folders = path.split('/').dropLast(1).map { it.lowercase() }.asReversed()
        for (folder in folders) {
            codeLayers.firstOrNull { folder in it.folders }?.let { return it.id }
        }
        // Code under no known folder, such as src/Main.kt, goes to the Other code layer.
        return "code"
    }

    /** Whether a folder of [path] is a test folder. */
    internal fun inTestFolder(path: String): Boolean = path.split('/').dropLast(1).any { it.lowercase() in testFolders }

    /**
     * Searches code and category layers alike; null for an id that no rule has.
     */
    fun layerRule(id: String): LayerRule? = layerRules.firstOrNull { it.id == id }
}
