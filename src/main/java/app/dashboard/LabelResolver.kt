package app.dashboard

/** Maps an area id through [CodeMapLookup.layerNameOf]. */
internal class LabelResolver(private val lookup: CodeMapLookup) : (String) -> String {
    /**
     * Receives ids produced by MapPathResolver, not raw file paths.
     */
    override fun invoke(areaId: String): String = lookup.layerNameOf(areaId)
}
