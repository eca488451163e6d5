package com.altatix.dashboard

import errors.RequestException
import java.time.Instant
import java.time.ZoneId

/**
 * A date-range window for the dashboard: 7, 30, or 90 days, or all history
 * ([ALL] leaves the window open). Each maps to a `since` instant at the start
 * of its window in the given zone.
 *
 * Unknown input is rejected rather than defaulted.
 */
enum class DashboardRange(
    val id: String,
    val days: Int?,
) {
    WEEK("7", 7),
    MONTH("30", 30),
    QUARTER("90", 90),
    ALL("all", null),
    ;

    /**
     * The range's lower-bound instant as epoch millis, or null for [ALL] (history
     * from the start). The window is inclusive of its first day: a 7-day range
     * ending today starts six days back.
     */
    fun since(
        now: Long,
        zone: ZoneId,
    ): Long? {
        val days = this.days ?: return null
        // Counts calendar days in the zone rather than 24-hour spans, so a daylight-saving change
        // cannot shift the boundary. For example, WEEK with now on the 10th gives midnight of the
        // 4th.
        val start =
            Instant
                .ofEpochMilli(now)
                .atZone(zone)
                .toLocalDate()
                .minusDays((days - 1).toLong())
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
        return start
    }

    companion object {
        /** Applied when the request names no range. */
        val DEFAULT: DashboardRange = MONTH

        /**
         * Parses a request's `range` value: blank → [DEFAULT], a known id → the
         * range, anything else throws [RequestException] with status 400.
         */
        fun parse(value: String?): DashboardRange {
            // Null or whitespace-only input becomes empty and falls back to DEFAULT. Case is
            // ignored, so " ALL " matches.
            val id = value?.trim()?.lowercase().orEmpty()
            if (id.isEmpty()) return DEFAULT
            // Matches on id rather than on the constant name, so "7" is accepted and "WEEK" is
            // rejected.
            return entries.firstOrNull { it.id == id }
                ?: throw RequestException(
                    "DASHBOARD_UNKNOWN_RANGE",
                    "No such range: $id. Use ${entries.joinToString(", ") { it.id }}.",
                    400,
                )
        }
    }
}
