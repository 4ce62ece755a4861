package com.allatro.mobilesdk.digitalkey.internal.api.models.idverificationdata

import com.google.gson.annotations.SerializedName

/**
 * The provider's metadata of an ID verification. Every part has a default, so Gson keeps it for a
 * missing key; an explicit JSON null replaces it.
 */
data class Metadata(

    @field:SerializedName("idValidation")
    var idValidation: IdValidation? = IdValidation(),

    @field:SerializedName("faceRecognition")
    var faceRecognition: FaceRecognition? = FaceRecognition(),

    @field:SerializedName("idOcrConfidence")
    var idOcrConfidence: IdOcrConfidence? = IdOcrConfidence()
)
