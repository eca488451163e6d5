/*
 * Uses a primary comparator first and, only when it returns zero, orders by ascending area id.
 */
package app.dashboard

import com.altatix.client.response.dashboard.TreemapArea

class TreemapAreaTieBreakComparator(
    private val primary: Comparator<TreemapArea>,
) : Comparator<TreemapArea> {
    override fun compare(a: TreemapArea, b: TreemapArea): Int {
        return primary.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
    }
}
