package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * The face-matching service's verdict on a selfie against the reservation's ID document.
 */
data class AcuantVerificationResponse(
    @SerializedName("is_match")
    val isMatch: Boolean? = null,

    @SerializedName("score")
    val score: Int? = null
)
