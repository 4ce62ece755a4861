/*
 * Tests manual reservation import for an account that has no reservations. The empty list's import
 * button leads to a landing screen, where an import method is picked and a two-field form is
 * submitted. Import by confirmation number shows an inline error on a mismatch and opens the
 * details on a match. Import by phone first requests a code, then takes the code and a last name.
 * JUnit creates a new instance per test, so each test gets a fresh backend and activity. The
 * backend is declared first so it exists when the activity is set up.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationSelectFragment
import com.tornelia.icedroidplus.core.screen
import com.tornelia.icedroidplus.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReservationImportTest {
    private val backend = AppBackend("cara@hotelapp.example")
    private val activity = Robolectric.buildActivity(MobileKeyActivity::class.java).setup().get()

    @After
    fun tearDown() = backend.close()

    /**
     * method is the id of the landing screen's container for the chosen import way. Each waitUntil
     * keeps a click from reaching a view that is not there yet.
     */
    private fun openImport(method: Int) {
        waitUntil("the empty list") { activity.findViewById<View>(R.id.noReservationsView)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.manualImportBtn).performClick()
        waitUntil("the import landing") { activity.findViewById<View>(method) != null }
        activity.findViewById<View>(method).performClick()
        waitUntil("the import form") { activity.findViewById<View>(R.id.firstInput) != null }
    }

    /**
     * Both inputs are set on every call, so text from an earlier step never carries over. The
     * phone step uses only the first input.
     */
    private fun submit(first: String, second: String = "") {
        activity.findViewById<EditText>(R.id.firstInput).setText(first)
        activity.findViewById<EditText>(R.id.secondInput).setText(second)
        activity.findViewById<View>(R.id.importButton).performClick()
    }

    private fun error() = activity.findViewById<TextView>(R.id.importError).text.toString()

    @Test
    fun byConfirmationNumber() {
        openImport(R.id.importByCodeContainer)
        // A matching number with the wrong second value is expected to give the inline not-found
        // error.
        submit("C2002", "Lee")
        waitUntil("the not-found message") { error() == "No reservation matches these details." }

        submit("C2002", "Stone")
        waitUntil("the imported reservation") { activity.screen is ReservationDetailsFragment }
        // A match opens the details screen for the reservation the server holds under that number.
        assertEquals("r6", activity.screen!!.requireArguments().getString("reservation_id"))
    }

    @Test
    fun byPhoneAfterItsCode() {
        openImport(R.id.importByPhoneContainer)
        submit("+15550102")
        waitUntil("the code step") { activity.findViewById<View>(R.id.secondInput).visibility == View.VISIBLE }
        // A wrong code is expected to lead to the failure info screen rather than an inline error.
        submit("000000", "Stone")
        waitUntil("the failure screen") { activity.screen is MobileKeyInfoScreen }
        assertEquals("We could not add your reservation", activity.findViewById<TextView>(R.id.title).text.toString())

        // The failure screen's action returns to the phone step with the number kept.
        activity.findViewById<View>(R.id.button_action).performClick()
        waitUntil("the phone step again") { activity.findViewById<View>(R.id.firstInput) != null }
        assertEquals("+15550102", activity.findViewById<EditText>(R.id.firstInput).text.toString())
        submit("+15550102")
        waitUntil("the code step") { activity.findViewById<View>(R.id.secondInput).visibility == View.VISIBLE }
        // The valid code is read from the server, so this try is expected to import.
        submit(backend.server.verificationCodeFor("+15550102")!!, "Stone")
        waitUntil("the imported reservation") { activity.screen is ReservationDetailsFragment }
    }

    @Test
    fun anUpcomingReservationThatCannotCheckInYetGoesBackToTheList() {
        openImport(R.id.importByPhoneContainer)
        submit("+15550103")
        waitUntil("the code step") { activity.findViewById<View>(R.id.secondInput).visibility == View.VISIBLE }
        // This number's reservation is upcoming and cannot check in yet. The import therefore ends
        // on the list instead of the details.
        submit(backend.server.verificationCodeFor("+15550103")!!, "Stone")

        waitUntil("the list") { activity.screen is ReservationSelectFragment }
    }
}
