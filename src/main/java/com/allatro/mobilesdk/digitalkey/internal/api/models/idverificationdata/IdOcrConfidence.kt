/*
 * Wraps an ID's overall OCR confidence under one Gson key, starting as an empty instance when
 * absent.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models.idverificationdata

import com.google.gson.annotations.SerializedName

data class IdOcrConfidence(

    @field:SerializedName("overallConfidence")
    var overallConfidence: OverallConfidence? = OverallConfidence()
)
