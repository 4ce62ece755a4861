package com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence

import android.content.Context
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.Utils
import io.reactivex.Maybe
import org.threeten.bp.LocalDateTime

/**
 * Per reservation, the date before which its dormakaba keys no longer count (keys created up to
 * then were withdrawn).
 */
internal class DormakabaBlacklistKeyManager(context: Context) {
    private val preferences =
        context.getSharedPreferences("allatro_dormakaba_blacklist", Context.MODE_PRIVATE)

    /**
     * Empty when the reservation has no blacklist date.
     */
    fun getBlacklistKeyDate(reservationId: String): Maybe<LocalDateTime> {
        return Maybe.fromCallable {
            preferences.getString(reservationId, null)
                ?.let { LocalDateTime.parse(it, Utils.KEY_DATE_FORMATTER) }
        }
    }

    fun setBlacklistKeyDate(reservationId: String, date: LocalDateTime) {
        preferences.edit().putString(reservationId, date.format(Utils.KEY_DATE_FORMATTER)).apply()
    }
}
