/*
 * Tests MobileKeyButtonHelper on the mobile key button layout, hosted in a plain
 * AppCompatActivity. Without a key the button stays hidden. With one key a tap starts KeyActivity
 * for its reservation, and the onboarding prompt shows once. With several keys a tap opens a menu
 * whose items start the key screen. holdKeys stores the reservations and waits for each key before
 * it creates the helper, so the helper's refresh finds the keys.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.KeyActivity
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationLock
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyButtonHelper
import com.tornelia.icedroidplus.core.waitUntil
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileKeyButtonTest {
    private val backend = AppBackend()
    /**
     * The activity is built as the field is set, so container and button can be looked up right
     * after.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        .apply { setContentView(R.layout.layout_mobile_key_button) }
    private val container = activity.findViewById<RapidFloatingActionLayout>(R.id.mobileKeyContainer)
    private val button = activity.findViewById<View>(R.id.mobileKeyButton)
    private val helper = MobileKeyButtonHelper()

    @After
    fun tearDown() {
        // The helper is destroyed before the backend it reads from is closed.
        helper.destroy()
        backend.close()
    }

    private fun holdKeys(vararg reservationIds: String) {
        val sdk = backend.glue.sdk.blockingGet()
        // Active reservations are stored first; then each listed key is fetched, and the wait for
        // its single emission makes sure it exists before the helper reads it.
        backend.glue.mobileKeyStatePersister.replaceReservations(sdk.activeReservationsList.blockingGet()).blockingAwait()
        reservationIds.forEach { id ->
            val key = sdk.getDigitalKey(id).test()
            waitUntil("the key of $id") { key.valueCount() == 1 }
        }
        helper.create(activity, false, container)
        helper.refreshReservations()
    }

    /**
     * Counts the prompt views added directly to the decor view, that is, onboarding prompts over
     * the screen.
     */
    private fun prompts() = (activity.window.decorView as ViewGroup).let { decor ->
        (0 until decor.childCount).count { decor.getChildAt(it).id == R.id.material_target_prompt_view }
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call sees only a
     * start not yet read.
     */
    private fun scannedReservation() = shadowOf(activity).nextStartedActivity?.getStringExtra(KeyActivity.EXTRA_RESERVATION_ID)

    @Test
    fun withoutAKeyTheButtonStaysHidden() {
        holdKeys()
        // holdKeys with no ids stores reservations but fetches no key; waiting for stored
        // reservations lets the helper see data before the check.
        waitUntil("the answer") { backend.glue.mobileKeyStatePersister.allReservations.blockingGet().isNotEmpty() }
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun oneLockIsScannedAtOnceAndItsPromptShowsOnce() {
        holdKeys("r8")
        waitUntil("the button") { button.visibility == View.VISIBLE }
        assertTrue(backend.glue.mobileKeyStatePersister.onboardingIsShownForMainScreen)

        assertEquals(1, prompts())

        button.performClick()
        waitUntil("the key screen") { scannedReservation() == "r8" }
        // Creating and refreshing the helper again, as a return to the screen would, must not add
        // a second prompt.
        helper.create(activity, false, container)
        helper.refreshReservations()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("the prompt is not shown again", 1, prompts())
    }

    @Test
    fun severalLocksOpenTheMenuWhoseItemsScanTheirLockAndBackClosesIt() {
        holdKeys("r8", "r1")
        waitUntil("the button") { button.visibility == View.VISIBLE }
        button.performClick()
        waitUntil("the menu") { container.isExpanded }
        // With several keys a tap opens the menu and starts no screen.
        assertFalse(scannedReservation() != null)

        helper.onRFACItemLabelClick(0, RFACLabelItem<ReservationLock>().setWrapper(ReservationLock("r1", "101")))
        assertEquals("r1", scannedReservation())
        // onBackPressed returns true while the menu is open, taking the back press and closing the
        // menu.
        assertTrue(helper.onBackPressed())
        assertFalse(container.isExpanded)
    }
}
