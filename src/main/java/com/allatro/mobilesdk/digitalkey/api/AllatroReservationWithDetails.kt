package com.allatro.mobilesdk.digitalkey.api

import org.threeten.bp.Instant

/**
 * A reservation as the app shows it: the reservation with its room, hotel and what the guest may
 * do with it.
 */
data class AllatroReservationWithDetails(
    val id: String,
    val externalId: String?,
    val confirmationId: String?,
    val lockType: AllatroReservationKeyType,
    val checkInTime: Instant,
    val checkOutTime: Instant,
    val canCheckIn: Boolean,
    val canCheckOut: Boolean,
    val room: String?,
    val roomDescription: String?,
    val floorNumber: Int?,
    val state: AllatroReservationState,
    val guest: Guest,
    val hotel: Hotel,
    val geofence: Geofence?,
    val folioDetailsUrl: String?,
    val reservationDetailsUrl: String?,
    val ccIsRequiredForCheckIn: Boolean,
    val ccIsRequiredForCheckOut: Boolean,
    val isAssigned: Boolean,
    val creditCardRequirement: AllatroCreditCardRequirement,
    val idVerificationRequirement: IdVerificationRequirement,
    val idIsVerified: Boolean,
    val incodeOverrideToken: String?,
    val incodeFlowId: String?
) {
    /**
     * A reservation whose location names no lock type has no lock to open.
     */
    val isLockPresent: Boolean
        get() = lockType != AllatroReservationKeyType.NONE
}
