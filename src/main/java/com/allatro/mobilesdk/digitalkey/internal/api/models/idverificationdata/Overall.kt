/*
 * Gson maps the JSON keys value and status onto these nullable string fields.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models.idverificationdata

import com.google.gson.annotations.SerializedName

data class Overall(

    @field:SerializedName("value")
    var value: String? = null,

    @field:SerializedName("status")
    var status: String? = null
)
