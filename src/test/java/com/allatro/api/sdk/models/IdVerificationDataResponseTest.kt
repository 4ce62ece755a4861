/*
 * Parses a snake_case JSON body with Gson into IdVerificationDataResponse and checks how each kind
 * of value lands.
 */
package com.allatro.api.sdk.models

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IdVerificationDataResponseTest {

    @Test
    fun parsesSnakeCaseKeysKeepsCodesAsTextAndMetadataAsMaps() {
        val json = """{"full_name":"Ann Lee","issuing_country_iso_3166_numeric":"004",
            |"metadata":{"score":87,"overall":{"status":"ok"},"checks":["a"]}}""".trimMargin()

        val response = Gson().fromJson(json, IdVerificationDataResponse::class.java)

        assertEquals("Ann Lee", response.fullName)
        // The leading zero survives because the code is kept as text.
        assertEquals("004", response.issuingCountryIso3166Numeric)
        // A key absent from the JSON leaves its field null.
        assertNull(response.birthDate)
        // Gson reads an untyped JSON number as a Double, so 87 comes back as 87.0, while nested
        // objects become maps and arrays become lists.
        assertEquals(87.0, response.metadata!!["score"])
        assertEquals(mapOf("status" to "ok"), response.metadata!!["overall"])
        assertEquals(listOf("a"), response.metadata!!["checks"])
    }
}
