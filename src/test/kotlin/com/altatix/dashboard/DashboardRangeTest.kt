/*
 * Checks how DashboardRange parses ids and which start instant a range gives for a time and zone.
 */
package com.altatix.dashboard

import errors.RequestException
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DashboardRangeTest {
    @Test
    fun `parse takes ids, blank gives the default and anything else is refused`() {
        assertEquals(DashboardRange.ALL, DashboardRange.parse(" ALL "))
        assertEquals(DashboardRange.WEEK, DashboardRange.parse("7"))
        assertEquals(DashboardRange.DEFAULT, DashboardRange.parse(null))
        // WEEK is a constant name, not an id, so parse refuses it with a 400 RequestException; ids
        // such as ALL and 7 pass after trimming.
        val e = assertFailsWith<RequestException> { DashboardRange.parse("WEEK") }
        assertEquals(400, e.status)
    }

    @Test
    fun `since starts at midnight of the first calendar day`() {
        val zone = ZoneId.of("Europe/Berlin")
        val now = ZonedDateTime.of(2026, 3, 30, 15, 0, 0, 0, zone).toInstant().toEpochMilli()
        val expected = ZonedDateTime.of(2026, 3, 24, 0, 0, 0, 0, zone).toInstant().toEpochMilli()
        // WEEK starts at local midnight six calendar days before the current day, across the
        // zone's spring clock change, while ALL has no start.
        assertEquals(expected, DashboardRange.WEEK.since(now, zone))
        assertNull(DashboardRange.ALL.since(now, zone))
    }
}
