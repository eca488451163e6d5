/*
 * Counts each commit once for its author in every area its files map to, then ranks each area's
 * authors by commit count. Areas with the fewest authors come first.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AreaOwnership
import com.altatix.client.response.dashboard.AuthorShare
import com.altatix.client.response.dashboard.CodebaseOwnershipResponse
import com.altatix.codemap.CodeMap
import kotlin.math.roundToInt

/** Per-area author ownership shares, ranked by commit count. */
internal object OwnershipCalculator {

    fun buildOwnership(builder: DashboardBuilder, map: CodeMap): CodebaseOwnershipResponse {
        val lookup = CodeMapLookup.obtain(map)
        // Maps area id to author id to commit count.
        val ownership = HashMap<String, HashMap<String, Int>>()
        for (commit in builder.commits) {
            val authorId = builder.resolver.nameOf(commit)
            // A set, so several files in one area add only one to that area.
            val touchedAreas = commit.files.mapTo(HashSet()) { lookup.moduleOf(it.pathNow) }
            for (area in touchedAreas) ownership.getOrPut(area) { HashMap() }.merge(authorId, 1, Int::plus)
        }
        val areaList = ownership.map { (areaId, authorWeights) ->
            val total = authorWeights.values.sum()
            // Equal counts are ordered by display name. Every area has at least one author, so
            // first() always finds one.
            val ranked = authorWeights.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenBy { builder.resolver.displayName(it.key) })
                .map { AuthorShare(builder.resolver.displayName(it.key), it.value, percent(it.value, total), it.key) }
            AreaOwnership(
                areaId,
                lookup.titleOf(areaId),
                areaId,
                total,
                authorWeights.size,
                ranked.first().name, ranked.first().share,
                ranked.take(3),
                (ranked.size - 3).coerceAtLeast(0),
                ranked.first().id,
            )
        }.sortedWith(compareBy<AreaOwnership> { it.authors }.thenByDescending { it.commits }.thenBy { it.id })
        // The last value counts areas with exactly one author.
        return CodebaseOwnershipResponse(builder.coverage, areaList, builder.resolver.count, areaList.count { it.authors == 1 })
    }

    /**
     * For example, 1 of 3 gives 33 and 2 of 3 gives 67. A whole of zero or less gives 0.
     */
    fun percent(part: Int, whole: Int): Int = if (whole <= 0) 0 else (part.toDouble() * 100.0 / whole.toDouble()).roundToInt()
}
