/*
 * Assigns a file path to one of nine work-type categories. classify first accepts the index's doc,
 * test and infra labels outright. Otherwise it tries path rules in a fixed order: lockfiles, AI
 * name segments, mobile, frontend, then data. If none of these match, it maps the index's config,
 * code and data labels, and anything left over falls to build. The categories list gives the fixed
 * order for callers that enumerate categories.
 */
package app.dashboard

/** Classifies file paths into work-type categories. */
object PathClassifier {

  class Category(val name: String, val label: String, val description: String)

  private val aiCategory = Category("ai", "AI", "paths that name models, prompts, agents, embeddings or an AI provider")
  private val frontendCategory = Category("frontend", "Frontend", "web UI languages and folders (tsx, vue, css; web, ui, components)")
  private val mobileCategory = Category("mobile", "Mobile", "Swift, Dart, and ios, android or mobile folders")
  private val dataCategory = Category("data", "Data", "SQL, migrations, schemas and pipelines")
  private val backendCategory = Category("backend", "Backend", "server code that is none of the others")
  private val infraCategory = Category("infra", "Infrastructure", "Terraform, Docker, Helm, CI and deployment files")
  private val testingCategory = Category("testing", "Testing", "test files")
  private val docsCategory = Category("docs", "Docs", "documentation")
  private val buildCategory = Category("build", "Build and config", "build files and configuration")

  /** All categories, in a fixed order. */
  val categories: List<Category> = listOf(
    aiCategory,
    frontendCategory,
    mobileCategory,
    dataCategory,
    backendCategory,
    infraCategory,
    testingCategory,
    docsCategory,
    buildCategory,
  )

  // One anchored, case-insensitive pass: `(^|[/_.-])(TOKEN)([/_.-]|$)` matches a known AI name
  // only when it stands as a whole segment (delimited by `/`, `_`, `.`, `-` or the ends).
  private val aiPathPattern =
    Regex(
      """(^|[/_.-])(ai|llm|llms|ml|prompts?|agents?|embeddings?|rag|openai|anthropic|claude|gemini|langchain\w*|vectors?|inference|chatbot|copilot|genai|mcp)([/_.-]|$)""",
      RegexOption.IGNORE_CASE,
    )

  /**
   * This check is case-sensitive, unlike the AI pattern. It matches names such as
   * package-lock.json, pnpm-lock.yaml, yarn.lock or go.sum when they are the last path segment.
   */
  private val lockFilePattern = Regex("""(^|/)([\w.-]*-lock\.(json|yaml)|[\w.-]+\.lock|go\.sum)$""")
  private val frontendFolders =
    setOf("web", "web-ui", "webapp", "frontend", "front-end", "ui", "components", "pages", "views", "public", "styles", "app-web", "client-web")
  private val frontendExtensions = setOf("tsx", "jsx", "vue", "svelte", "css", "scss", "sass", "less", "html", "astro")

  private val mobileFolders = setOf("ios", "android", "mobile", "app-ios", "app-android")
  private val mobileExtensions = setOf("swift", "m", "mm", "dart", "xib", "storyboard")
  private val dataFolders =
    setOf("migrations", "migration", "schema", "db", "database", "sql", "etl", "pipelines", "dbt", "warehouse")
  private val dataExtensions = setOf("sql", "parquet", "avro", "ipynb")

  /** Buckets [path] into a category; unmatched paths are `build`. */
  fun classify(path: String, index: CodeMapIndex): Category {
    val lower = path.lowercase()
    // The file name is dropped, so folder checks see only directories: "src/ui/Button.kt" gives
    // ["src", "ui"].
    val segments = lower.split('/').dropLast(1)
    // A file name without a dot yields an empty extension, so "Makefile" matches no extension set.
    val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    return when (index.categoryOf(path)) {
      "doc"    -> docsCategory
      "test"   -> testingCategory
      "infra"  -> infraCategory
      else     -> when {
        // Dependency lockfiles count as build.
        lockFilePattern.containsMatchIn(path) -> buildCategory
        // The last extension is stripped so a suffix such as ".ml" or ".ai" does not count as an
        // AI segment. A path without a dot is tested whole.
        aiPathPattern.containsMatchIn(path.substringBeforeLast('.')) -> aiCategory
        // Order decides overlaps: a .swift file under web/ is mobile, and a .sql file under ui/ is
        // frontend.
        ext in mobileExtensions || segments.any { it in mobileFolders } -> mobileCategory
        ext in frontendExtensions || segments.any { it in frontendFolders } -> frontendCategory
        ext in dataExtensions || segments.any { it in dataFolders } -> dataCategory
        // These index labels are reached only when no path rule above matched.
        index.categoryOf(path) == "config" -> buildCategory
        index.categoryOf(path) == "code" -> backendCategory
        index.categoryOf(path) == "data" -> dataCategory
        else     -> buildCategory
      }
    }
  }

}
