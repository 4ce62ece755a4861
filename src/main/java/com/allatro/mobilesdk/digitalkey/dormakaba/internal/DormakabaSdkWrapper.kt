package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import io.reactivex.Observable
import io.reactivex.Single
import org.threeten.bp.LocalDateTime

/**
 * The dormakaba keys (LEGIC neon files) of reservations, and opening their locks.
 */
internal interface DormakabaSdkWrapper {
    fun getKeyCreationDates(reservationId: String): Single<List<LocalDateTime>>

    fun isThereKeyForReservation(reservationId: String, fetchFromServer: Boolean): Single<Boolean>

    fun startScanning(reservationId: String): Observable<OpeningResult>

    fun stopScanning(reservationId: String)
}
