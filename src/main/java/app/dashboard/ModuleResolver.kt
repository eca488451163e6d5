package app.dashboard

/** Maps a file path to the id of the area it is grouped under. */
internal class ModuleResolver(private val lookup: CodeMapLookup) : (String) -> String {
    /**
     * Files resolving to the same module string share one area.
     */
    override fun invoke(filePath: String): String = lookup.moduleOf(filePath)
}
