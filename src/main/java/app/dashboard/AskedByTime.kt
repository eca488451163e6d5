/*
 * Orders Asked entries by their at value, earliest first.
 */
package app.dashboard

import com.altatix.dashboard.agents.Asked

class AskedByTime : Comparator<Asked> {
    /**
     * Equal times return zero, so a stable sort keeps their input order.
     */
    override fun compare(a: Asked, b: Asked): Int = a.at.compareTo(b.at)
}
