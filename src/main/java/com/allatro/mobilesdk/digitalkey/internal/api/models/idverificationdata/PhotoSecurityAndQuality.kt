package com.allatro.mobilesdk.digitalkey.internal.api.models.idverificationdata

import com.google.gson.annotations.SerializedName

/**
 * One photo check: its key, value and status, each possibly null.
 */
data class PhotoSecurityAndQuality(

    @field:SerializedName("value")
    var value: String? = null,

    @field:SerializedName("status")
    var status: String? = null,

    @field:SerializedName("key")
    var key: String? = null
)
