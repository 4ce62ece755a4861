package com.tornelia.icedroidplus.core.mobilekey.util

import android.content.Context
import android.text.format.DateUtils

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation

import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.TimeZone

import kotlin.math.max

import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

/**
 * Convert org.threeten.bp.LocalDate to [Date]
 *
 * Last param is the TimeZone for the hotel
 */
fun LocalDate.toJavaDate(tz: TimeZone): Date {
    // Time fields are zeroed first, then YEAR and DAY_OF_YEAR are set, so the result is midnight
    // of this date in the hotel zone. For example, day 32 of the year gives midnight on the first
    // of February.
    val localCalendar = Calendar.getInstance(tz, GlobalSettings.getInstance().locale)
    localCalendar.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        set(Calendar.YEAR, year)
        set(Calendar.DAY_OF_YEAR, dayOfYear)
    }
    return localCalendar.time
}

/**
 * An unrecognised ID gives GMT instead of an exception, so the calendar fallback applies only when
 * the lookup itself throws.
 */
fun Reservation.parseHotelTimeZone() = try {
    TimeZone.getTimeZone(hotel.timeZone)
} catch (t: Throwable) {
    IceCalendarManager.getTimeZone()
}

fun Instant.countNightsUntil(stayEndInstant: Instant, timeZone: TimeZone?): Int {
    // A null zone means the device default zone is used.
    val zone = if (timeZone == null) {
        DateTimeZone.getDefault()
    } else {
        DateTimeZone.forTimeZone(timeZone)
    }
    // Nights are counted between calendar dates in the zone, not in 24-hour spans. A start at
    // 23:00 and an end at 01:00 the next day counts as one night.
    val stayStartDate = org.joda.time.Instant.ofEpochMilli(this.toEpochMilli()).toDateTime(zone).toLocalDate()
    val stayEndDate = org.joda.time.Instant.ofEpochMilli(stayEndInstant.toEpochMilli()).toDateTime(zone).toLocalDate()
    // There has to be at least one night, even if the user selects one day only
    return max(Days.daysBetween(stayStartDate, stayEndDate).days, 1)
}

/**
 * @param other     the end argument will be treated as exclusive
 */
fun Instant.printPeriodStringTo(other: Instant, context: Context, timeZone: TimeZone?): String {
    // The end is read in the same zone that formatDateRange uses, and a null zone means the system
    // default in both places.
    val endTime = ZonedDateTime.ofInstant(
            other,
            if (timeZone == null) ZoneId.systemDefault() else ZoneId.of(timeZone.id)).toLocalTime()
    var fixEnd = endTime == LocalTime.MIDNIGHT
    return Formatter(StringBuilder(50), GlobalSettings.getInstance().locale).let { formatter ->
        DateUtils.formatDateRange(
                context,
                formatter,
                this.toEpochMilli(),
                // An end exactly at midnight is moved by one millisecond so that its day is included
                if (fixEnd) other.toEpochMilli() + 1 else other.toEpochMilli(),
                DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH
                , timeZone?.id
        ).toString()
    }
}
