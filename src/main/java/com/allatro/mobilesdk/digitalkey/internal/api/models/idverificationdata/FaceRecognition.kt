/*
 * Gson model for face-recognition results, nesting the lenses, brightness and overall checks under
 * their JSON keys.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models.idverificationdata

import com.google.gson.annotations.SerializedName

data class FaceRecognition(

    @field:SerializedName("existingUser")
    var existingUser: Boolean? = null,

    @field:SerializedName("lensesCheck")
    var lensesCheck: LensesCheck? = LensesCheck(),

    @field:SerializedName("faceBrightness")
    var faceBrightness: FaceBrightness? = FaceBrightness(),

    @field:SerializedName("overall")
    var overall: Overall? = Overall()
)
