/*
 * Exercises KcsBaseClientImpl against a local HTTP server loaded by StandInBackend. The client is
 * built from a Retrofit API that KcsApiFactory points at the server's URL, and from a credentials
 * provider that wraps the backend's own. Each test calls the client, blocks with await or
 * test().awaitTerminal(), and checks how the server's data is mapped into SDK types. The wrapping
 * provider counts refresh attempts in refreshes, and through refreshWorks it can make a refresh
 * complete without a new token. The expiry test uses this to check that a 401 leads to one refresh
 * per call. The backend is closed after each test.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.StandInBackend
import com.allatro.mobilesdk.digitalkey.StandInBackend.Companion.await
import com.allatro.mobilesdk.digitalkey.StandInBackend.Companion.awaitTerminal
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.Geofence
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.KcsApiFactory
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.LoyaltyReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ReservationImportResult
import io.reactivex.Completable
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit.RetrofitError

@RunWith(RobolectricTestRunner::class)
class KcsBaseClientImplTest {
    /**
     * Holds the server and its credentials. JUnit makes a fresh test instance for each test
     * method, so each test gets its own backend.
     */
    private val backend = StandInBackend()
    /**
     * Incremented at the start of every refresh attempt, whether or not the attempt yields a
     * token, so it counts attempts and not successes.
     */
    private var refreshes = 0
    /**
     * When false, refreshToken still completes but never asks the backend for a new token, so the
     * expired one stays in place.
     */
    private var refreshWorks = true
    private val credentials = object : AllatroSdkCredentialsProvider {
        override fun getAccessToken() = backend.credentials.getAccessToken()
        // fromAction runs at subscribe time and defer reads refreshWorks at subscribe time too.
        // Flipping the flag between calls therefore changes the next refresh, not one that is
        // already built.
        override fun refreshToken(): Completable = Completable.fromAction { refreshes++ }
            .andThen(Completable.defer { if (refreshWorks) backend.credentials.refreshToken() else Completable.complete() })
    }
    /**
     * The same credentials object goes to both the API factory and the client, so whichever of
     * them starts a refresh goes through the counting wrapper.
     */
    private val client = KcsBaseClientImpl(
        KcsApiFactory.create(backend.server.url, credentials, OkHttpClient()), credentials, backend.logger
    )

    @After
    fun tearDown() = backend.close()

    @Test
    fun reservationsAreMappedFromTheirAffiliateAndLocation() {
        // Keyed by id so each reservation can be picked out whatever order the server lists them
        // in.
        val reservations = client.getReservations().await().associateBy { it.id }

        assertEquals("a reservation without state is skipped", setOf("r1", "r2", "r3", "r5", "r8"), reservations.keys)
        val r1 = reservations.getValue("r1")
        assertEquals("101", r1.room)
        assertEquals("Double room with lake view", r1.roomDescription)
        assertEquals(Geofence(47.366, 8.541, 150f), r1.geofence)
        assertEquals(AllatroReservationKeyType.DORMAKABA, r1.lockType)
        assertEquals(AllatroReservationState.CHECKED_IN, r1.state)
        assertEquals("Harbour Hotel", r1.hotel.hotelName)
        assertEquals(true, r1.hotel.expeditedCheckInRequestEnabled)
        assertEquals(AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED, r1.creditCardRequirement)
        assertEquals(IdVerificationRequirement.CAPTURE, r1.idVerificationRequirement)

        val r2 = reservations.getValue("r2")
        assertEquals("Suite", r2.roomDescription)
        // r1 has a radius of 150 and r2 a radius of 1000, so the radius is taken per reservation.
        assertEquals(1000f, r2.geofence!!.radiusM)
        assertEquals(AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED, r2.creditCardRequirement)

        val r3 = reservations.getValue("r3")
        assertNull("one coordinate is no geofence", r3.geofence)
        assertFalse(r3.isLockPresent)
        assertEquals(AllatroCreditCardRequirement.NOT_REQUIRED, r3.creditCardRequirement)
        assertEquals(IdVerificationRequirement.NOT_REQUIRED, r3.idVerificationRequirement)
        assertEquals(AllatroReservationKeyType.ONITY, reservations.getValue("r5").lockType)
    }

    @Test
    fun oneReservationForKeyCreation() {
        // getReservation returns the key-creation model, which carries AllatroLockType, not the
        // listing's AllatroReservationKeyType.
        val r1 = client.getReservation("r1").await()
        assertEquals("RES1001", r1.externalIdentifier)
        assertEquals(AllatroLockType.DORMAKABA, r1.lockType)
        assertEquals("l1", r1.locationId)

        // r2's identifier keeps its lower case and dash, so the identifier is passed through
        // without being normalised.
        assertEquals("res-1002", client.getReservation("r2").await().externalIdentifier)
        // r4 is not in the listing. Fetched on its own, it ends in IllegalStateException rather
        // than yielding a partial object.
        client.getReservation("r4").test().awaitTerminal().assertError(IllegalStateException::class.java)
    }

    @Test
    fun appInstallsKeysAndFolio() {
        val user = client.getCurrentLoggedInUser().await()
        assertEquals("Ann", user.firstName)
        // The user id, a push token and the package name go into the install. The result is then
        // compared by equality with what get and update return.
        val install = client.createAppInstall(user.id, "push-1", "com.tornelia.icedroidplus.core").await()
        assertEquals(install, client.getAppInstall(install).await())
        assertEquals(install, client.updateAppInstall(install, "push-2").await())

        val key = client.createKey("r1", "l1", install).await()
        assertNotNull(key.keyRetrievalUrl)
        // The key counts as active before activateKey is called, and activating it does not add a
        // second id.
        assertEquals("a pending key counts", listOf(key.keyId), client.getActiveKeyIds("r1", install).await())
        client.activateKey("r1", key.keyId).await()
        assertEquals(listOf(key.keyId), client.getActiveKeyIds("r1", install).await())

        // r1 yields exactly one URL. r3 completes with no value and no error.
        assertEquals("https://hotelapp.example/folio/r1", client.getFolioUrl("r1").test().awaitTerminal().values().single())
        client.getFolioUrl("r3").test().awaitTerminal().assertNoValues().assertComplete()

        client.deleteAppInstall(install).await()
        // Once the install is deleted, fetching it fails with the HTTP-level RetrofitError rather
        // than an empty result.
        client.getAppInstall(install).test().awaitTerminal().assertError(RetrofitError::class.java)
    }

    @Test
    fun importByConfirmationAndByLoyaltyNumber() {
        // The import matches on confirmation number plus last name. A wrong name gives
        // ReservationNotFound as a value, not an error.
        assertEquals(ReservationImportResult.Success(listOf("r6")), client.importReservation("C2002", "Stone").await())
        assertEquals(ReservationImportResult.ReservationNotFound, client.importReservation("C2002", "Lee").await())
        // The lower-case "stone" still matches, so for this data the loyalty lookup accepts the
        // name in another case.
        assertEquals(LoyaltyReservationImportResult.Success(listOf("r6")), client.importReservationByLoyaltyNumber("L-77", "stone").await())
        assertEquals(LoyaltyReservationImportResult.ReservationNotFound, client.importReservationByLoyaltyNumber("L-00", "Stone").await())
    }

    @Test
    fun idVerificationDataComesWithItsMetadata() {
        val data = client.getIdVerificationData("r1").await()

        assertEquals("ANN MARIE LEE", data.dataResponse.fullName)
        assertEquals(false, data.metaData!!.faceRecognition!!.existingUser)
        assertNotNull("a missing key keeps its default", data.metaData!!.faceRecognition!!.lensesCheck)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnce() {
        // Invalidates the tokens the server has issued, so the next call gets a 401 and the client
        // has to refresh.
        backend.server.expireAccessTokens()
        assertEquals("u1", client.getCurrentLoggedInUser().await().id)
        assertEquals(1, refreshes)

        backend.server.expireAccessTokens()
        // From here on the refresh attempt runs but brings no new token, so the retried call fails
        // again.
        refreshWorks = false
        val error = client.getCurrentLoggedInUser().test().awaitTerminal().errors().single()
        // The second 401 comes out as the error instead of starting yet another refresh, as the
        // count of 2 confirms.
        assertEquals(401, (error as RetrofitError).response.status)
        assertEquals(2, refreshes)
    }
}
