package app.dashboard

/** Maps an area id through [CodeMapLookup.titleOf]. */
internal class ModuleTitleResolver(private val lookup: CodeMapLookup) : (String) -> String {
    /**
     * Receives the area id produced by ModuleResolver, not a file path.
     */
    override fun invoke(areaId: String): String = lookup.titleOf(areaId)
}
