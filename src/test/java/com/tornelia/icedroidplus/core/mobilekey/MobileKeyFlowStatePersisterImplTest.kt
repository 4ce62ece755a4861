/*
 * Tests MobileKeyFlowStatePersisterImpl over an in-memory Room MobileKeyDatabase, with three of
 * its DAOs and a KeyValuePersister for flags. Reservations go in as the SDK's
 * AllatroReservationWithDetails, built by details(), whose defaults need no card and no id. They
 * come back as the app's own model, whose card and id states are derived from the stored
 * requirement combined with what was saved afterwards. The tests cover that derivation, replacing
 * the stored list and the cleanup this does, and wiping flags and data.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.net.Uri
import androidx.room.Room
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.Geofence
import com.allatro.mobilesdk.digitalkey.api.Guest
import com.allatro.mobilesdk.digitalkey.api.Hotel
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState
import com.tornelia.icedroidplus.core.mobilekey.persistence.IdVerificationState
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.MobileKeyDatabase
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCapturedIdAttachment
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationNotificationDao
import com.tornelia.icedroidplus.core.waitUntil
import io.reactivex.Completable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime

@RunWith(RobolectricTestRunner::class)
class MobileKeyFlowStatePersisterImplTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * allowMainThreadQueries lets the blocking calls below run on the test thread. The database is
     * closed in tearDown.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, MobileKeyDatabase::class.java).allowMainThreadQueries().build()
    private val persister = MobileKeyFlowStatePersisterImpl(
        KeyValuePersister(context),
        database.reservationDao(),
        database.reservationMetaDao(),
        database.reservationNotificationDao()
    )

    @After
    fun tearDown() = database.close()

    /**
     * Only the id, the two requirements and the verified flag vary. The guest has nulls besides
     * first name and email, which shows how a missing last name reads back.
     */
    private fun details(
        id: String,
        card: AllatroCreditCardRequirement = AllatroCreditCardRequirement.NOT_REQUIRED,
        idRequirement: IdVerificationRequirement = IdVerificationRequirement.NOT_REQUIRED,
        idVerified: Boolean = false
    ) = AllatroReservationWithDetails(
        id = id, externalId = "ext-$id", confirmationId = "C-$id", lockType = AllatroReservationKeyType.DORMAKABA,
        checkInTime = Instant.parse("2026-12-17T14:00:00Z"), checkOutTime = Instant.parse("2026-12-19T10:00:00Z"),
        canCheckIn = true, canCheckOut = false, room = "101", roomDescription = "Double", floorNumber = 1,
        state = AllatroReservationState.RESERVED, guest = Guest("Ann", null, null, "ann@hotelapp.example"),
        hotel = Hotel("a1", hotelName = "Harbour Hotel", timezone = "Europe/Zurich", checkInTime = LocalTime.of(15, 0),
            expeditedCheckInRequestEnabled = true),
        geofence = Geofence(47.366, 8.541, 150f), folioDetailsUrl = null, reservationDetailsUrl = null,
        ccIsRequiredForCheckIn = false, ccIsRequiredForCheckOut = false, isAssigned = true,
        creditCardRequirement = card, idVerificationRequirement = idRequirement, idIsVerified = idVerified,
        incodeOverrideToken = null, incodeFlowId = null
    )

    /**
     * The assertions below read back only the URI's file name, as name.
     */
    private fun attachment(name: String) = ReservationCapturedIdAttachment(Uri.parse("file:///photos/$name"), "image/jpeg")

    @Test
    fun aReservationIsStoredFromTheSdksDetailsAndReadBack() {
        persister.persistReservation(details("r1")).blockingAwait()

        val reservation = persister.getReservation("r1").blockingGet()!!
        assertEquals("ext-r1", reservation.externalId)
        assertEquals("101", reservation.roomNumber)
        // A null last name from the SDK reads back as an empty string.
        assertEquals("", reservation.guest.lastName)
        assertEquals("Harbour Hotel", reservation.hotel.name)
        assertEquals(LocalTime.of(15, 0), reservation.hotel.checkInTime)
        assertEquals(Geofence(47.366, 8.541, 150f), reservation.geofence)
        assertEquals(CreditCardState.NotRequired, reservation.creditCardState)
        assertTrue(reservation.isLockPresent)
        // An unknown id completes empty, so blockingGet gives null; that is why the other reads
        // use !!.
        assertNull(persister.getReservation("r9").blockingGet())
    }

    @Test
    fun theCardStateFollowsTheRequirementAndTheSavedCard() {
        persister.persistReservations(listOf(
            details("allowed", AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED),
            details("denied", AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED)
        )).blockingAwait()
        assertEquals(CreditCardState.CcIsOnFileAndManualEntryAllowed, persister.getReservation("allowed").blockingGet()!!.creditCardState)

        // Recording the attempt first creates the meta row that the card is later saved onto,
        // which the message below checks.
        persister.saveExpeditedCheckInAttempt("allowed").blockingAwait()
        persister.saveCreditCardToken("allowed", "tok", "visa", "411111", "1111", 12, 2030).blockingAwait()
        // Saving a card to the denied reservation is accepted, but as checked below it does not
        // change that reservation's state.
        persister.saveCreditCardToken("denied", "tok", "visa", "411111", "1111", 12, 2030).blockingAwait()

        val card = persister.getReservation("allowed").blockingGet()!!.creditCardState as CreditCardState.ManualCcEntryIsSet
        assertEquals("tok", card.cardToken)
        // replacedCcOnFile is true because this reservation already had a card on file.
        assertTrue(card.replacedCcOnFile)
        assertTrue("the card is saved onto the existing meta row", persister.getExpeditedCheckInAttempt("allowed").blockingGet())
        assertEquals("a card is ignored where manual entry is denied",
            CreditCardState.CcIsNotOnFileAndManualEntryDenied, persister.getReservation("denied").blockingGet()!!.creditCardState)

        val stored = persister.getReservation("allowed").blockingGet()!!
        // Writing back the model just read from storage leaves the saved card intact.
        persister.updateReservation(stored).blockingAwait()
        assertEquals(card, persister.getReservation("allowed").blockingGet()!!.creditCardState)

        persister.deleteCreditCardToken("allowed").blockingAwait()
        // Deleting the token falls back to the state given by the requirement.
        assertEquals(CreditCardState.CcIsOnFileAndManualEntryAllowed, persister.getReservation("allowed").blockingGet()!!.creditCardState)
        // denied reads false even though a card was saved to it, so saving a card does not record
        // an attempt.
        assertFalse(persister.getExpeditedCheckInAttempt("denied").blockingGet())
    }

    @Test
    fun theIdStateFollowsTheRequirementAndTheCapturedFiles() {
        persister.persistReservations(listOf(
            details("capture", idRequirement = IdVerificationRequirement.CAPTURE),
            details("incode", idRequirement = IdVerificationRequirement.VALIDATE_INCODE, idVerified = true)
        )).blockingAwait()
        assertEquals(IdVerificationState.VERIFIED, persister.getReservation("incode").blockingGet()!!.idVerificationState)

        persister.saveIdDocumentAttachment("capture", attachment("id.jpg")).blockingAwait()
        // One captured file is not enough. The state becomes DOCUMENTS_CAPTURED only once both the
        // id document and the selfie are saved.
        assertEquals(IdVerificationState.NOT_VERIFIED, persister.getReservation("capture").blockingGet()!!.idVerificationState)
        persister.saveSelfieFileAttachment("capture", attachment("selfie.jpg")).blockingAwait()
        assertEquals(IdVerificationState.DOCUMENTS_CAPTURED, persister.getReservation("capture").blockingGet()!!.idVerificationState)

        val attachments = persister.getReservationAttachments("capture").blockingGet()
        assertEquals("id.jpg", attachments.idAttachment!!.name)
        assertEquals("selfie.jpg", attachments.selfieAttachment!!.name)
        // A reservation with nothing captured still returns an attachments object, with null
        // entries.
        assertNull(persister.getReservationAttachments("incode").blockingGet().idAttachment)
    }

    @Test
    fun replacingDropsTheMetaOfReservationsNoLongerListed() {
        persister.persistReservations(listOf(details("a"), details("b"))).blockingAwait()
        persister.saveExpeditedCheckInAttempt("a").blockingAwait()
        persister.saveExpeditedCheckInAttempt("b").blockingAwait()

        // a is dropped along with its meta, b keeps its attempt, and d is added.
        persister.replaceReservations(listOf(details("b"), details("d"))).blockingAwait()

        assertEquals(listOf("b", "d"), persister.getAllReservations().blockingGet().map { it.id }.sorted())
        assertFalse(persister.getExpeditedCheckInAttempt("a").blockingGet())
        assertTrue(persister.getExpeditedCheckInAttempt("b").blockingGet())

        var deleteCancelled = false
        // Delegates to the real DAO except for delete, which never completes and records when its
        // subscription is disposed.
        val slowNotifications = object : ReservationNotificationDao by database.reservationNotificationDao() {
            override fun delete(reservationId: String) = Completable.never().doOnDispose { deleteCancelled = true }
        }
        val slowPersister = MobileKeyFlowStatePersisterImpl(KeyValuePersister(context), database.reservationDao(), database.reservationMetaDao(), slowNotifications)
        // Replacing with d alone has to delete the reservations no longer listed, and their
        // notification delete hangs.
        val replacing = slowPersister.replaceReservations(listOf(details("d"))).test()
        // Once the stored list shows a single row, the replace is waiting on the hanging delete.
        waitUntil("the deletes under way") { slowPersister.getAllReservations().blockingGet().size == 1 }
        // Disposing the outer subscription has to reach the inner delete, which the flag then
        // shows.
        replacing.dispose()
        assertTrue("disposing the replace cancels its deletes", deleteCancelled)
    }

    @Test
    fun flagsFlowStateAndWipe() {
        // With nothing saved yet, the flow state starts at LANDING.
        assertEquals(MobileKeyFlowState.LANDING, persister.getState().blockingGet())
        // These setters return nothing, and their values are read back right away below.
        persister.saveOnboardingIsShownForMainScreen(true)
        persister.saveShouldHideBreadcrumbs(true)
        persister.persistReservation(details("r1")).blockingAwait()
        assertTrue(persister.onboardingIsShownForMainScreen)
        assertFalse(persister.onboardingIsShownForOfflineMode)

        // wipe clears both the key-value flags and the stored reservations.
        persister.wipe().blockingAwait()

        assertFalse(persister.onboardingIsShownForMainScreen)
        assertFalse(persister.shouldHideBreadcrumbs)
        assertTrue(persister.allReservations.blockingGet().isEmpty())
    }
}
