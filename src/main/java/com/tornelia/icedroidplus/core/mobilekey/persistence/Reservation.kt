package com.tornelia.icedroidplus.core.mobilekey.persistence

import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.Geofence
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime

/**
 * A reservation as the key flow keeps it, with the guest's card and ID state. keyCreated and the
 * two in-progress flags describe the moment the screen shows and are not stored.
 */
data class Reservation(
    val id: String,
    val externalId: String?,
    val keyType: AllatroReservationKeyType,
    val checkInTime: Instant,
    val canCheckIn: Boolean,
    val checkOutTime: Instant,
    val canCheckOut: Boolean,
    val roomNumber: String?,
    val roomDescription: String?,
    val state: AllatroReservationState,
    val guest: Guest,
    val hotel: Hotel,
    val passKit: String?,
    val creditCardState: CreditCardState,
    val idVerificationRequirement: IdVerificationRequirement,
    val idVerificationState: IdVerificationState,
    val isLockPresent: Boolean,
    val geofence: Geofence? = null,
    var keyCreated: Boolean = false,
    var checkInInProgress: Boolean = false,
    var checkOutInProgress: Boolean = false
) {
    val isAssaAbloyLock: Boolean
        get() = keyType == AllatroReservationKeyType.ASSA_ABLOY
}

data class Guest(
    val firstName: String,
    val lastName: String,
    val email: String?
)

data class Hotel(
    val id: String,
    val name: String?,
    val city: String?,
    val tosUrl: String?,
    val phone: String?,
    val postalCode: String?,
    val province: String?,
    val address1: String?,
    val address2: String?,
    val country: String?,
    val timeZone: String?,
    val checkInTime: LocalTime?,
    val expeditedCheckInAllowed: Boolean
)

/**
 * A room whose lock the guest can open: the floating key button's menu item.
 */
data class ReservationLock(
    val reservationId: String,
    val roomNumber: String?
)
