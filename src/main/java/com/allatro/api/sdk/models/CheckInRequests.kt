package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName
import org.threeten.bp.Instant

/**
 * A file sent with a check-in: the captured ID document or selfie, its content in base64.
 */
data class CheckInAttachment(
    @SerializedName("file_name")
    val fileName: String,

    @SerializedName("media_type")
    val mediaType: String,

    @SerializedName("data")
    val data: String
)

data class AsyncCheckInRequest(
    @SerializedName("id_document")
    val idDocument: CheckInAttachment? = null,

    @SerializedName("selfie_image")
    val selfieImage: CheckInAttachment? = null
)

/**
 * A check-in that hands over a card token from the payment page.
 */
data class CheckInWithCCRequest(
    @SerializedName("gateway_token")
    val gatewayToken: String,

    @SerializedName("card_type")
    val cardType: String,

    @SerializedName("expiration_month")
    val expirationMonth: String,

    @SerializedName("expiration_year")
    val expirationYear: String,

    @SerializedName("last_four")
    val lastFour: String,

    @SerializedName("first_six")
    val firstSix: String? = null,

    @SerializedName("id_document")
    val idDocument: CheckInAttachment? = null,

    @SerializedName("selfie_image")
    val selfieImage: CheckInAttachment? = null
)

/**
 * The checkout request carries no settings of its own.
 */
class AsyncCheckOutMeta

data class AsyncCheckoutRequest(
    @SerializedName("meta")
    val meta: AsyncCheckOutMeta
)

/**
 * Asks the hotel to have the room ready by checkInWindow.
 */
data class ExpeditedCheckInRequest(
    @SerializedName("notes")
    val notes: String,

    @SerializedName("check_in_window")
    val checkInWindow: Instant
)

/**
 * environment: sandbox or production, the payment service the token belongs to.
 */
data class PaymentTokenResponse(
    @SerializedName("token")
    val token: String,

    @SerializedName("public_key")
    val publicKey: String,

    @SerializedName("environment")
    val environment: String
)
