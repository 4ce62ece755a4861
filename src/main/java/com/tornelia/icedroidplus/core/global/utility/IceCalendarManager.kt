package com.tornelia.icedroidplus.core.global.utility

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * The app's clock and time zone.
 */
object IceCalendarManager {
    @JvmStatic
    fun getTimeZone(): TimeZone = TimeZone.getDefault()

    /** Now, in the app's time zone. */
    @JvmStatic
    fun getInstance(): DateTime = DateTime.now(DateTimeZone.forTimeZone(getTimeZone()))

    /** The day of the instant (midnight in the app's time zone), so that dates compare by day. */
    @JvmStatic
    fun getDate(millis: Long): Date = Calendar.getInstance(getTimeZone()).apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

    /** A formatter of the pattern in the app's time zone and locale, as the hotel's services show times. */
    @JvmStatic
    fun getDateTimeFormatICS(pattern: String): DateTimeFormatter = DateTimeFormat.forPattern(pattern)
        .withZone(DateTimeZone.forTimeZone(getTimeZone()))
        .withLocale(GlobalSettings.getInstance().locale)
}
