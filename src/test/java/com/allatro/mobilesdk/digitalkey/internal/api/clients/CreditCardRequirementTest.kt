/*
 * Checks calculateCreditCardRequirement, whose flags are, in order, whether a card is required,
 * whether one is on file and whether manual entry is allowed. The client gets a Retrofit adapter
 * pointed at localhost and credentials without a token, which is enough because only the
 * calculation is called.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.sdk.client.KcsbaseApi
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.TestLogger
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import io.reactivex.Completable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit.RestAdapter

@RunWith(RobolectricTestRunner::class)
class CreditCardRequirementTest {
    private val client = KcsBaseClientImpl(
        RestAdapter.Builder().setEndpoint("http://localhost").build().create(KcsbaseApi::class.java),
        object : AllatroSdkCredentialsProvider {
            override fun getAccessToken(): String? = null
            override fun refreshToken(): Completable = Completable.complete()
        },
        TestLogger()
    )

    @Test
    fun aCardNotRequiredWinsElseOnFileAndManualEntryDecide() {
        // When no card is required, all four combinations of the other two flags give
        // NOT_REQUIRED.
        for (onFile in listOf(true, false)) for (manual in listOf(true, false)) {
            assertEquals(
                AllatroCreditCardRequirement.NOT_REQUIRED,
                client.calculateCreditCardRequirement(false, onFile, manual)
            )
        }
        // With a card required, the other two flags map one to one onto the four remaining values,
        // so not on file with manual entry denied gives CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED.
        assertEquals(
            AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED,
            client.calculateCreditCardRequirement(true, false, false)
        )
        assertEquals(
            AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED,
            client.calculateCreditCardRequirement(true, false, true)
        )
        assertEquals(
            AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED,
            client.calculateCreditCardRequirement(true, true, true)
        )
        assertEquals(
            AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED,
            client.calculateCreditCardRequirement(true, true, false)
        )
    }
}
