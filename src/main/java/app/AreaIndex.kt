package app

import app.dashboard.CodeMapLookup
import com.altatix.codemap.CodeMap

/** The area (module) of a current path, as the code map's lookup gives it. */
class AreaIndex private constructor(private val lookup: CodeMapLookup) {

    fun areaOf(path: String): String = lookup.moduleOf(path)

    companion object {
        fun of(map: CodeMap): AreaIndex = AreaIndex(CodeMapLookup.obtain(map))
    }
}
