package app.dashboard

/** Maps a file path to the id of the area it is grouped under. */
internal class MapPathResolver(private val lookup: CodeMapLookup) : (String) -> String {
    /**
     * Files with equal pathOf results are merged into one area.
     */
    override fun invoke(filePath: String): String = lookup.pathOf(filePath)
}
