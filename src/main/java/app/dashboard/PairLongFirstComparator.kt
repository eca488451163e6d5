/*
 * Sorts Long-String pairs by the Long descending; the String is ignored, so pairs with equal
 * numbers compare as equal.
 */
package app.dashboard

@Suppress("UNCHECKED_CAST")
internal class PairLongFirstComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as Pair<Long, String>)
        val b = (b as Pair<Long, String>)
        return compareValues(
            b.first,
            a.first,
        )
    }
}
