package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

data class ReservationImportRequest(
    @SerializedName("confirmation_number")
    val confirmationNumber: String,

    @SerializedName("last_name")
    val lastName: String
)

data class LoyaltyReservationImportRequest(
    @SerializedName("loyalty_number")
    val loyaltyNumber: String,

    @SerializedName("last_name")
    val lastName: String
)

/**
 * Asks the server to send a verification code to the phone.
 */
class PhoneImportValidationRequest {
    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("channel")
    var channel: TwilioVerificationChannel? = null

    @SerializedName("locale")
    var locale: TwilioVerificationLocale? = null
}

/**
 * Imports the phone's reservations with the code that was sent to it.
 */
data class PhoneImportRequest(
    @SerializedName("phone")
    val phone: String,

    @SerializedName("verification_code")
    val verificationCode: String,

    @SerializedName("last_name")
    val lastName: String
)
