/*
 * Wraps an entry comparator and breaks its ties by comparing keys ascending, with null keys first,
 * so entries with equal values still get a fixed order.
 */
package app.dashboard

import kotlin.comparisons.compareValues

class TieBreakByKey<T>(private val comparator: Comparator<Map.Entry<T, Comparable<*>?>>) :
    Comparator<Map.Entry<T, Comparable<*>?>> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(
        a: Map.Entry<T, Comparable<*>?>,
        b: Map.Entry<T, Comparable<*>?>,
    ): Int = comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(
        a.key as Comparable<Any>?, b.key as Comparable<Any>?
    )
}
