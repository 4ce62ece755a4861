package com.allatro.mobilesdk.digitalkey.api

import com.allatro.api.sdk.models.IdVerificationConfiguration
import com.allatro.api.sdk.models.PrerequisitwebviewConfiguration
import org.threeten.bp.LocalTime

/**
 * The hotel (affiliate) of a reservation. Without affiliate data only the id is known.
 */
data class Hotel(
    val id: String,
    val hotelName: String? = null,
    val phone: String? = null,
    val postalCode: String? = null,
    val province: String? = null,
    val city: String? = null,
    val address1: String? = null,
    val address2: String? = null,
    val country: String? = null,
    val timezone: String? = null,
    val tosUrl: String? = null,
    val checkInTime: LocalTime? = null,
    val expeditedCheckInRequestEnabled: Boolean = false,
    val prerequisiteWebview: PrerequisitwebviewConfiguration? = null,
    val idVerificationConfig: IdVerificationConfiguration? = null
)
