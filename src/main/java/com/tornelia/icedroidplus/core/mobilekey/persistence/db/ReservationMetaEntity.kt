package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import android.net.Uri
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * What the guest added to a reservation on this device: the entered card, the captured ID
 * document and selfie, and whether expedited check-in was asked for.
 */
@Entity(tableName = "reservation_meta")
data class ReservationMetaEntity(
    @PrimaryKey val reservationId: String,
    @Embedded(prefix = "cc_") val ccInfo: ReservationCcInfo? = null,
    @Embedded(prefix = "id_document_") val idDocumentAttachment: ReservationCapturedIdAttachment? = null,
    @Embedded(prefix = "selfie_") val selfieFileAttachment: ReservationCapturedIdAttachment? = null,
    val expeditedCheckInAttempted: Boolean = false
) {
    @Ignore
    constructor(
        reservationId: String,
        cardToken: String,
        cardType: String,
        first6Digits: String,
        last4Digits: String,
        expirationMonth: Int,
        expirationYear: Int
    ) : this(
        reservationId = reservationId,
        ccInfo = ReservationCcInfo(cardToken, cardType, first6Digits, last4Digits, expirationMonth, expirationYear)
    )
}

data class ReservationCcInfo(
    val cardToken: String,
    val cardType: String,
    val first6Digits: String,
    val last4Digits: String,
    val expirationMonth: Int,
    val expirationYear: Int
)

/**
 * A captured picture: where the file is, and its media type.
 */
data class ReservationCapturedIdAttachment(
    val location: Uri,
    val mediaType: String
)

/**
 * A notification shown for a reservation.
 */
@Entity(tableName = "reservation_notifications")
data class ReservationNotificationEntity(
    @PrimaryKey val reservationId: String
)
