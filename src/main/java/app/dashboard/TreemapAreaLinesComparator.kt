/*
 * Orders treemap areas by line count descending, comparing b before a.
 */
package app.dashboard

import com.altatix.client.response.dashboard.TreemapArea

class TreemapAreaLinesComparator : Comparator<TreemapArea> {
    override fun compare(a: TreemapArea, b: TreemapArea) = compareValues(b.lines, a.lines)
}
