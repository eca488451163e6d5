/*
 * Sorts map entries by their Int value, largest first, with null values placed last.
 */
package app.dashboard

import kotlin.comparisons.compareValues

class DescendingIntValue<T> : Comparator<Map.Entry<T, Int?>> {
    override fun compare(
        a: Map.Entry<T, Int?>,
        b: Map.Entry<T, Int?>,
    ): Int = compareValues(b.value, a.value)
}
