/*
 * Checks how Gson fills the id verification Metadata model. Keys absent from the JSON keep their
 * default values, while an explicit null replaces the default with null.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models.idverificationdata

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class MetadataTest {

    @Test
    fun missingKeysKeepTheirDefaultsAndExplicitNullsReplaceThem() {
        val metadata = Gson().fromJson(
            """{"faceRecognition":{"existingUser":true,"overall":null},
               |"idValidation":{"idSpecific":[{"key":"expiry","status":"ok"}]}}""".trimMargin(),
            Metadata::class.java
        )

        val face = metadata.faceRecognition!!
        assertEquals(true, face.existingUser)
        assertNull(face.overall)
        assertNotNull(face.lensesCheck)
        assertEquals(listOf(IdSpecific(status = "ok", key = "expiry")), metadata.idValidation!!.idSpecific)
        // photoSecurityAndQuality is missing from idValidation and comes back as an empty list,
        // not as null.
        assertEquals(emptyList<PhotoSecurityAndQuality>(), metadata.idValidation!!.photoSecurityAndQuality)
        assertNotNull(metadata.idValidation!!.overall)
        // idOcrConfidence is absent from the JSON entirely, yet it is present, and its
        // overallConfidence equals a default-built OverallConfidence.
        assertEquals(OverallConfidence(), metadata.idOcrConfidence!!.overallConfidence)
    }
}
