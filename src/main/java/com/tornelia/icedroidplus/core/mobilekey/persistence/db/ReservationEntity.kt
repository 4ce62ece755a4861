/*
 * Room row for a reservation. Guest, hotel and geofence fields are flattened into the same table
 * under prefixed column names. Instead of CreditCardState and IdVerificationState, it stores the
 * card requirement and a boolean idVerified, and it keeps the hotel's check-in time as text.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.Geofence
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import org.threeten.bp.Instant

/**
 * Rows are keyed by id, so REPLACE inserts overwrite; geofence is read back as null when all its
 * geofence_ columns are null.
 */
@Entity(tableName = "reservations")
data class ReservationEntity(
    @PrimaryKey val id: String,
    val externalId: String?,
    val keyType: AllatroReservationKeyType,
    val checkInTime: Instant,
    val canCheckIn: Boolean,
    val checkOutTime: Instant,
    val canCheckOut: Boolean,
    val roomNumber: String?,
    val roomDescription: String?,
    val state: AllatroReservationState,
    @Embedded(prefix = "guest_") val guest: GuestEntity,
    @Embedded(prefix = "hotel_") val hotel: HotelEntity,
    val passKit: String?,
    val creditCardRequirement: AllatroCreditCardRequirement,
    val idVerificationRequirement: IdVerificationRequirement,
    val idVerified: Boolean,
    val isLockPresent: Boolean,
    @Embedded(prefix = "geofence_") val geofence: Geofence? = null
)

/**
 * Stored as guest_firstName, guest_lastName and guest_email columns.
 */
data class GuestEntity(
    val firstName: String,
    val lastName: String,
    val email: String?
)

/**
 * checkInTime is an ISO local time ("15:00:00").
 */
data class HotelEntity(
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
    val checkInTime: String?,
    val expeditedCheckInAllowed: Boolean
)
