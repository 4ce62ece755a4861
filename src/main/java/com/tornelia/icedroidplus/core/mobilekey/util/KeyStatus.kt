package com.tornelia.icedroidplus.core.mobilekey.util

import com.tornelia.icedroidplus.core.application.IceAllatroGlue
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import io.reactivex.Observable
import io.reactivex.SingleTransformer

/**
 * Marks each reservation with whether this device holds its digital key, as the SDK knows now.
 */
fun fetchKeyStatusForReservations(glue: IceAllatroGlue) = SingleTransformer<List<Reservation>, List<Reservation>> { reservations ->
    reservations.flatMap { list ->
        glue.sdk.flatMap { sdk ->
            Observable.fromIterable(list)
                .concatMapSingle { reservation ->
                    sdk.hasDigitalKey(reservation.id).first(false).map { reservation.apply { keyCreated = it } }
                }
                .toList()
        }
    }
}
