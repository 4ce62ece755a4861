/*
 * Writes each configuration model to a Parcel and reads it back through its CREATOR under
 * Robolectric. Equal toString output serves as the whole-object check, and single fields are then
 * checked where a lost null would show: nullable flags, times and numbers must not come back as
 * false, zero or a default.
 */
package com.allatro.api.sdk.models

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalTime

@RunWith(RobolectricTestRunner::class)
class ParcelRoundTripTest {

    /**
     * Rewinding to position 0 is needed before reading, or createFromParcel would start after the
     * written data; the parcel is recycled only once the copy is built.
     */
    private fun <T> Parcelable.roundTrip(creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun affiliateConfigurationKeepsEveryFieldAndNullsApartFromFalse() {
        val original = AffiliateConfiguration().apply {
            pmsConfig = "opera"
            checkInTime = LocalTime.of(15, 0)
            echeckinTimeMin = LocalTime.of(6, 30)
            expeditedCheckinEnabled = "true"
            ccOnFile = false
            prerequisiteWebview = PrerequisitwebviewConfiguration().apply {
                url = "https://hotelapp.example/terms"
                enabled = true
            }
            tosUrl = "https://hotelapp.example/tos"
        }

        val copy = original.roundTrip(AffiliateConfiguration.CREATOR)

        assertEquals(original.toString(), copy.toString())
        // An explicit false and a field left unset must stay distinct after the trip.
        assertEquals(false, copy.ccOnFile)
        assertNull(copy.ccManualEntryEnabled)
        assertNull(copy.checkOutTime)
        assertEquals("https://hotelapp.example/tos", copy.tosUrl)
    }

    @Test
    fun idVerificationConfigurationKeepsNullApartFromZero() {
        val original = IdVerificationConfiguration().apply {
            enabled = true
            provider = IdVerificationProvider.incode
            nameMatchMinimumFuzzyScore = 0
            incodeMinimumPassingOverallScore = 0.8f
            enableEva = true
        }

        val copy = original.roundTrip(IdVerificationConfiguration.CREATOR)

        assertEquals(original.toString(), copy.toString())
        // Zero must come back as 0 while the unset minimumAgeRequirement comes back null.
        assertEquals(0, copy.nameMatchMinimumFuzzyScore)
        assertNull(copy.minimumAgeRequirement)
        // A default instance with no provider must read back a null provider.
        assertNull(IdVerificationConfiguration().roundTrip(IdVerificationConfiguration.CREATOR).provider)
    }
}
