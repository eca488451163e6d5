/*
 * Wraps another ordering and, where it ties, puts the spot with more changes first.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AuthorSpot

class ChangesTiebreakComparator(private val primary: Comparator<AuthorSpot>) :
    Comparator<AuthorSpot> {
    override fun compare(a: AuthorSpot, b: AuthorSpot): Int =
        primary.compare(a, b).takeIf { it != 0 } ?: compareValues(b.changes, a.changes)
}
