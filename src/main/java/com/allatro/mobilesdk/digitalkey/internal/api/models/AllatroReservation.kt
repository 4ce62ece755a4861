package com.allatro.mobilesdk.digitalkey.internal.api.models

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

/**
 * What key creation needs of a reservation: its ids, its location and the lock there.
 */
data class AllatroReservation(
    val identifier: String,
    val externalIdentifier: String,
    val locationId: String,
    val lockType: AllatroLockType
)
