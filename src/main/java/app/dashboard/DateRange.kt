package app.dashboard

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * The time window the charts cover, from the first commit (or the history's since) through the
 * builder's timestamp, bucketed by day up to 45 days, by week up to 728 days and by month beyond that.
 */
class DateRange(private val start: LocalDate?, private val end: LocalDate, private val zone: ZoneId) {

    constructor(builder: DashboardBuilder) : this(
        (builder.history.since ?: builder.commits.minOfOrNull { it.time })?.let(builder::toLocalDate),
        builder.toLocalDate(builder.timestamp),
        builder.zone
    )

    /**
     * Both ends count, so a single-day history gives 1; no start gives 0 and daily granularity.
     */
    private val dayCount = start?.let { ChronoUnit.DAYS.between(it, end) + 1 } ?: 0L
    /**
     * For example 45 days stays daily, 46 becomes weekly, and 729 becomes monthly.
     */
    val granularity = if (dayCount <= 45) "day" else if (dayCount <= 728) "week" else "month"

    /** Start date of each bucket from the first to the last; empty for an empty repository. */
    val buckets: List<LocalDate> = if (start == null) emptyList() else generateSequence(startOf(start)) { nextBucket(it) }
        .takeWhile { !it.isAfter(end) }
        .toList()

    /** Same as [buckets]. */
    fun days(): List<LocalDate> = buckets

    /** Same as [granularity]. */
    fun label(): String = granularity

    fun toEpochMillis(date: LocalDate): Long = date.atStartOfDay(zone).toInstant().toEpochMilli()

    fun startOf(date: LocalDate): LocalDate = when (granularity) {
        "week" -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        "month" -> date.withDayOfMonth(1)
        else -> date
    }

    private fun nextBucket(date: LocalDate): LocalDate = when (granularity) {
        "week" -> date.plusWeeks(1)
        "month" -> date.plusMonths(1)
        else -> date.plusDays(1)
    }
}
