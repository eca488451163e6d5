/*
 * Groups LineOutcome values by themselves, so aggregations such as eachCount tally each distinct
 * outcome; every aggregation pass asks lines for a new iterator.
 */
package app.dashboard

import com.altatix.dashboard.agents.LineOutcome

internal class LineOutcomeGrouping(
    private val lines: Iterable<LineOutcome>
) : Grouping<LineOutcome, LineOutcome> {
    override fun sourceIterator(): Iterator<LineOutcome> = lines.iterator()
    override fun keyOf(element: LineOutcome): LineOutcome = element
}
