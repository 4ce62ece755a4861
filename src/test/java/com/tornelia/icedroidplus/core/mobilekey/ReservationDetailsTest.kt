/*
 * Drives the reservation details screen of MobileKeyActivity: key creation with and without a
 * geofence, check-in and check-out, refused tasks, a screen reopened mid-task, the card
 * requirement and expedited check-in. Each test calls open first. open creates the AppBackend with
 * a chosen clock and selects one reservation, and every later helper goes through that backend or
 * the activity it built. Results arrive asynchronously, so assertions wait with waitUntil on
 * visible UI state or on the persisted reservation state.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.creation.CreditCardFragment
import com.tornelia.icedroidplus.core.screen
import com.tornelia.icedroidplus.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReservationDetailsTest {
    /**
     * Nullable because open assigns it per test. A test that never calls open makes the !! in
     * tearDown throw.
     */
    private var backend: AppBackend? = null
    private lateinit var activity: MobileKeyActivity

    @After
    fun tearDown() = backend!!.close()

    /**
     * The backend is created before the activity so the activity is built against it. The now
     * parameter sets the back end's clock, and expeditedCheckInWithinItsWindow passes a later
     * instant.
     */
    private fun open(reservationId: String, now: String = "2026-12-17T12:00:00Z") {
        backend = AppBackend(now = now)
        activity = Robolectric.buildActivity(MobileKeyActivity::class.java).setup().get()
        activity.reservationSelected(reservationId)
        // A non-empty state label is taken as the sign that the reservation has loaded. The ?.
        // calls tolerate the view not being inflated yet.
        waitUntil("the reservation") { activity.findViewById<TextView>(R.id.reservationState)?.text?.isNotEmpty() == true }
    }

    private fun click(button: Int) = activity.findViewById<View>(button).performClick()

    /**
     * Returns null when the current screen is not an info screen or has no view yet, so a
     * waitUntil on it simply keeps waiting.
     */
    private fun infoTitle(): String? = (activity.screen as? MobileKeyInfoScreen)?.view?.findViewById<TextView>(R.id.title)?.text?.toString()

    /**
     * Reads the state the persister stored, not the UI. The !! fails if the reservation is not
     * stored.
     */
    private fun storedState(reservationId: String) =
        backend!!.glue.mobileKeyStatePersister.getReservation(reservationId).blockingGet()!!.state

    /**
     * Grants both permissions, turns GPS on and sets a last known fix with 10 m accuracy. The fix
     * is stamped with the current elapsed realtime so it looks fresh.
     */
    private fun guestAt(latitude: Double, longitude: Double) {
        shadowOf(backend!!.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = backend!!.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 10f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * The create button is expected to start RequestLocationAccessActivity for a result. The test
     * answers RESULT_OK itself instead of running that activity.
     */
    private fun createKeyWithLocationAccess() {
        click(R.id.createKeyButton)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RequestLocationAccessActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun aKeyIsCreatedInsideTheGeofence() {
        open("r1")
        // At these coordinates the test expects a key, so they must lie inside r1's geofence.
        guestAt(47.3661, 8.5412)
        createKeyWithLocationAccess()
        waitUntil("the key") { infoTitle() == "Your key is ready" }
    }

    @Test
    fun aKeyIsRefusedOutsideTheGeofence() {
        open("r1")
        // At these coordinates the test expects a refusal, so they must lie outside r1's geofence.
        guestAt(46.0, 7.0)
        createKeyWithLocationAccess()
        waitUntil("the refusal") { infoTitle() == "You are not at the hotel yet" }
    }

    @Test
    fun withoutAGeofenceNoLocationIsAsked() {
        // r8 is expected to have no geofence. The final assertion checks that no activity was
        // started, so no location access was requested.
        open("r8")
        click(R.id.createKeyButton)
        waitUntil("the key") { infoTitle() == "Your key is ready" }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun checkInWithoutACardAndCheckOut() {
        open("r3")
        click(R.id.checkInButton)
        // The check-out button appearing is what marks the check-in as finished on screen.
        waitUntil("the check-in, as the back end has it now") { activity.findViewById<View>(R.id.checkOutButton).visibility == View.VISIBLE }
        assertEquals(AllatroReservationState.CHECKED_IN, storedState("r3"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.checkInButton).visibility)

        click(R.id.checkOutButton)
        waitUntil("the check-out") { storedState("r3") == AllatroReservationState.CHECKED_OUT }
    }

    private fun visible(view: Int) = activity.findViewById<View>(view).visibility == View.VISIBLE

    private fun message() = activity.findViewById<TextView>(R.id.actionMessage).text.toString()

    /** Twice on the same screen, the front desk turns the flag off until the task has started, so the hotel's system refuses it. */
    private fun refusedThenOfferedAgain(button: Int, flag: String) {
        // The flag is off while each try starts and back on afterwards, so both tries are refused
        // and the button comes back each time.
        repeat(2) { attempt ->
            backend!!.server.setReservationMeta("r3", flag, false)
            click(button)
            // While a task runs, the button hides and the message is empty. This shows the
            // previous refusal message is cleared by the next try.
            waitUntil("try ${attempt + 1} in progress") { !visible(button) && message() == "" }
            backend!!.server.setReservationMeta("r3", flag, true)
            waitUntil("refusal ${attempt + 1}, with the task offered again") { message() == "That did not work. Please try again." && visible(button) }
        }
        // The third click happens with the flag on, so the caller expects this try to succeed.
        click(button)
    }

    @Test
    fun aRefusedCheckInOrCheckOutIsOfferedAgainAndItsMessageGoesWithTheNextTry() {
        open("r3")
        refusedThenOfferedAgain(R.id.checkInButton, "can_check_in")
        waitUntil("the check-in") { visible(R.id.checkOutButton) }
        // The successful try leaves no refusal message behind.
        assertEquals("", message())

        refusedThenOfferedAgain(R.id.checkOutButton, "can_check_out")
        waitUntil("the check-out") { activity.findViewById<TextView>(R.id.reservationState).text == "CHECKED OUT" }
        assertEquals("", message())
    }

    @Test
    fun aScreenOpenedAgainDuringCheckInFollowsTheTaskToItsEnd() {
        open("r3")
        click(R.id.checkInButton)
        waitUntil("the check-in in progress") { activity.findViewById<View>(R.id.checkInButton).visibility == View.GONE }
        // Going back and selecting r3 again builds a new details screen. That screen has to pick
        // up the running check-in rather than offer it again.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.reservationSelected("r3")
        waitUntil("the check-in, on the screen opened again") { activity.findViewById<View>(R.id.checkOutButton)?.visibility == View.VISIBLE }
        assertEquals("CHECKED IN", activity.findViewById<TextView>(R.id.reservationState).text)
    }

    @Test
    fun aNeededCardOpensTheCardScreenAndASavedOneChecksIn() {
        open("r2")
        assertEquals("before the hotel's check-in time", View.GONE, activity.findViewById<View>(R.id.expeditedCheckInButton).visibility)
        click(R.id.checkInButton)
        // r2 needs a card, so check-in opens the card screen instead of starting the task.
        waitUntil("the card screen") { activity.screen is CreditCardFragment }

        // A card token is saved straight through the persister. Popping the back stack then
        // returns to the details screen, which now has a card for r2.
        backend!!.glue.mobileKeyStatePersister.saveCreditCardToken("r2", "card-1", "visa", "411111", "1111", 12, 2030).blockingAwait()
        activity.supportFragmentManager.popBackStack()
        waitUntil("the reservation") { activity.findViewById<View>(R.id.checkInButton)?.visibility == View.VISIBLE }
        click(R.id.checkInButton)
        waitUntil("the check-in") { storedState("r2") == AllatroReservationState.CHECKED_IN }
    }

    @Test
    fun expeditedCheckInWithinItsWindow() {
        // At this later instant the expedited window is open, which the default clock does not
        // allow.
        open("r2", now = "2026-12-17T15:30:00Z")
        click(R.id.expeditedCheckInButton)
        waitUntil("the confirmation") { activity.findViewById<TextView>(R.id.actionMessage).text == "The hotel is preparing your room." }
        // Exactly one expedited request has to reach the server.
        assertEquals(1, backend!!.server.expeditedCheckInRequests().size)

        backend!!.glue.mobileKeyStatePersister.saveCreditCardToken("r2", "card-1", "visa", "411111", "1111", 12, 2030).blockingAwait()
        click(R.id.checkInButton)
        waitUntil("the check-in in progress") { activity.findViewById<View>(R.id.checkInButton).visibility == View.GONE }
        // Once check-in is running, the expedited option is hidden as well.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.expeditedCheckInButton).visibility)
    }
}
