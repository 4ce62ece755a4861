/*
 * Gson model for ID validation results, holding two lists of check entries plus an overall
 * verdict.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models.idverificationdata

import com.google.gson.annotations.SerializedName

data class IdValidation(

    @field:SerializedName("photoSecurityAndQuality")
    var photoSecurityAndQuality: ArrayList<PhotoSecurityAndQuality> = arrayListOf(),

    @field:SerializedName("idSpecific")
    var idSpecific: ArrayList<IdSpecific> = arrayListOf(),

    @field:SerializedName("overall")
    var overall: Overall? = Overall()
)
