/*
 * Sorts map entries by a Comparable value, largest first, with null values placed after all
 * others.
 */
package app.dashboard

import kotlin.comparisons.compareValues

class DescendingValue<T> : Comparator<Map.Entry<T, Comparable<*>?>> {
    override fun compare(
        a: Map.Entry<T, Comparable<*>?>,
        b: Map.Entry<T, Comparable<*>?>,
    ): Int = compareValues(b.value, a.value)
}
