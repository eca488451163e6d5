/*
 * Sorts map entries largest first by element 0 of each IntArray value.
 */
package app.dashboard

import kotlin.comparisons.compareValues

class DescendingArrayValue<T> : Comparator<Map.Entry<T, IntArray>> {
    override fun compare(
        a: Map.Entry<T, IntArray>,
        b: Map.Entry<T, IntArray>,
    ): Int = compareValues(b.value[0], a.value[0])
}
