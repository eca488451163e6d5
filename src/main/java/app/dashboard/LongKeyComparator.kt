/*
 * Orders CommitRecord values by timestamp, largest first; arguments of other types fail the cast.
 */
package app.dashboard

internal class LongKeyComparator<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val a = (a as CommitRecord)
        val b = (b as CommitRecord)
        return compareValues(
            b.timestamp,
            a.timestamp,
        )
    }
}
