package app.dashboard

import com.altatix.codemap.CodeMap
import com.altatix.codemap.PathRules
import com.altatix.sourceparser.Language
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

// Wraps a CodeMap and caches the module, category and path looked up
// for each path. Module and category fall back to PathRules when the
// path is not in the map.
class CodeMapLookup(private val codeMap: CodeMap) {
    private val layerNames: Map<String, String> = codeMap.layers().associate { it.id to it.name }

    private val moduleCache = ConcurrentHashMap<String, String>()
    private val categoryCache = ConcurrentHashMap<String, String>()
    private val pathCache = ConcurrentHashMap<String, String>()

    fun moduleOf(path: String): String = moduleCache.getOrPut(path) {
        codeMap.files[path]?.module ?: PathRules.moduleOf(path, codeMap.modules())
    }

    fun titleOf(path: String): String = codeMap.title(path)

    fun categoryOf(path: String): String = categoryCache.getOrPut(path) {
        codeMap.files[path]?.category ?: PathRules.categoryOf(path, Language.fromPath(path))
    }

    fun pathOf(path: String): String = pathCache.getOrPut(path) {
        // Two threads may compute the same path at once, and the first stored value is kept. The
        // fallback reads categoryCache, not pathCache.
        codeMap.files[path]?.let(codeMap::pathOf) ?: PathRules.pathOf(path, categoryOf(path))
    }

    fun layerNameOf(id: String): String {
        // Layer names are taken once at construction, and later layers are searched by id. An
        // unknown id is returned as is.
        layerNames[id]?.let { return it }
        return codeMap.layers().find { it.id == id }?.name
            ?: PathRules.layerRule(id)?.name
            ?: id
    }

    companion object {
        // Holds the last built lookup; it is reused only for the same
        // CodeMap instance, otherwise a new one is built.
        private val instance = AtomicReference<CodeMapLookup?>()

        fun obtain(codeMap: CodeMap): CodeMapLookup {
            val current = instance.get()
            // The match is by identity, so an equal but distinct CodeMap gets a new lookup.
            // Concurrent callers may replace each other's instance.
            if (current != null && current.codeMap === codeMap) return current
            val created = CodeMapLookup(codeMap)
            instance.set(created)
            return created
        }
    }
}

/** The name some files give [CodeMapLookup]. */
typealias CodeMapIndex = CodeMapLookup
