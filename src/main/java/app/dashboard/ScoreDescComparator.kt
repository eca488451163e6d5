/*
 * Orders spots by score, highest first, e.g. 300 before 120.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AuthorSpot

class ScoreDescComparator : Comparator<AuthorSpot> {
    override fun compare(a: AuthorSpot, b: AuthorSpot): Int = compareValues(b.score, a.score)
}
