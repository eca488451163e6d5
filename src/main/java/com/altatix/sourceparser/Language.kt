/*
 * Maps file extensions to languages through one table built from all entries; fromPath is the
 * lookup, and a null result is what PathRules.categoryOf treats as a file without code.
 */
package com.altatix.sourceparser

/** The programming languages the code map knows, each by its file extensions. */
enum class Language(val id: String, private val extensions: Set<String>) {
    KOTLIN("kotlin", setOf("kt", "kts")),
    JAVA("java", setOf("java")),
    SCALA("scala", setOf("scala", "sc")),
    GROOVY("groovy", setOf("groovy", "gradle")),
    JAVASCRIPT("javascript", setOf("js", "mjs", "cjs", "jsx")),
    TYPESCRIPT("typescript", setOf("ts", "mts", "cts", "tsx")),
    PYTHON("python", setOf("py", "pyi")),
    GO("go", setOf("go")),
    RUST("rust", setOf("rs")),
    C("c", setOf("c", "h")),
    CPP("cpp", setOf("cc", "cpp", "cxx", "hpp", "hh", "hxx")),
    CSHARP("csharp", setOf("cs")),
    SWIFT("swift", setOf("swift")),
    OBJECTIVE_C("objective-c", setOf("m", "mm")),
    DART("dart", setOf("dart")),
    RUBY("ruby", setOf("rb")),
    PHP("php", setOf("php")),
    ELIXIR("elixir", setOf("ex", "exs")),
    HASKELL("haskell", setOf("hs")),
    CLOJURE("clojure", setOf("clj", "cljs", "cljc")),
    LUA("lua", setOf("lua")),
    R("r", setOf("r")),
    SHELL("shell", setOf("sh", "bash", "zsh")),
    SQL("sql", setOf("sql")),
    HTML("html", setOf("html", "htm")),
    CSS("css", setOf("css", "scss", "sass", "less")),
    VUE("vue", setOf("vue")),
    SVELTE("svelte", setOf("svelte"));

    companion object {
        /**
         * Each extension points to one language: h is C rather than C++, and m is Objective-C.
         */
        private val byExtension: Map<String, Language> =
            entries.flatMap { language -> language.extensions.map { it to language } }.toMap()

        /** The language of [path] by its last extension, ignoring case; null for any other file. */
        fun fromPath(path: String): Language? {
            val name = path.substringAfterLast('/')
            // Names without a dot, such as Makefile, have no language.
            if (!name.contains('.')) return null
            // Only the last extension counts: App.KT is Kotlin, types.d.ts is TypeScript and
            // build.gradle is Groovy, though categoryOf files build.gradle as config first.
            return byExtension[name.substringAfterLast('.').lowercase()]
        }
    }
}
