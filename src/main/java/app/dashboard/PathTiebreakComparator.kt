/*
 * Wraps another ordering and breaks its ties by ascending path, so equal spots get a fixed order.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AuthorSpot

class PathTiebreakComparator(private val primary: Comparator<AuthorSpot>) :
    Comparator<AuthorSpot> {
    override fun compare(a: AuthorSpot, b: AuthorSpot): Int =
        primary.compare(a, b).takeIf { it != 0 } ?: compareValues(a.path, b.path)
}
