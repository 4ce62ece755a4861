/*
 * Checks the date extension functions against the Zurich zone. Nights are counted between that
 * zone's calendar days, never fewer than one. A period ending at local midnight prints that
 * midnight's date as its last day. A LocalDate becomes local midnight.
 */
package com.tornelia.icedroidplus.core.mobilekey.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateUtilsTest {
    private val zurich = TimeZone.getTimeZone("Europe/Zurich")

    @Test
    fun nightsAreCountedBetweenTheHotelsCalendarDaysAtLeastOne() {
        val lateArrival = Instant.parse("2026-12-17T22:00:00Z") // 23:00 in Zurich
        // From 23:00 to 01:30 local time crosses one midnight, which counts as one night. A
        // half-hour stay on the same evening crosses none and still counts as one.
        assertEquals(1, lateArrival.countNightsUntil(Instant.parse("2026-12-18T00:30:00Z"), zurich))
        assertEquals(1, lateArrival.countNightsUntil(Instant.parse("2026-12-17T22:30:00Z"), zurich))
        assertEquals(3, lateArrival.countNightsUntil(Instant.parse("2026-12-20T09:00:00Z"), zurich))
        // In Zurich the end is 00:30, three local midnights after arrival; in UTC it is 23:30,
        // only two calendar days later.
        assertEquals("the same instants are two days apart in UTC", 2,
            lateArrival.countNightsUntil(Instant.parse("2026-12-19T23:30:00Z"), TimeZone.getTimeZone("UTC")))
    }

    @Test
    fun aPeriodEndingAtMidnightShowsItsLastDay() {
        val context = RuntimeEnvironment.getApplication()
        val period = Instant.parse("2026-12-17T13:00:00Z")
            .printPeriodStringTo(Instant.parse("2026-12-19T23:00:00Z"), context, zurich) // ends at midnight
        // 23:00 UTC is local midnight in winter, and the printed end is that midnight's own date,
        // not the day before.
        assertTrue(period, Regex("Dec 17\\D+20\\D+2026").matches(period))
    }

    @Test
    fun aDateBecomesTheHotelsMidnight() {
        val date = LocalDate.of(2026, 2, 1).toJavaDate(zurich)
        // Zurich is UTC+1 in winter, so local midnight is 23:00 UTC on the previous day.
        assertEquals(Instant.parse("2026-01-31T23:00:00Z").toEpochMilli(), date.time)
    }
}
