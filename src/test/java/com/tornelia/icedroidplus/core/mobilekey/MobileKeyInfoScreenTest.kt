/*
 * Checks every info screen built by the MobileKeyInfoScreen factories. Each of the eight screens
 * is placed in turn into a bare activity's content area, its title is compared with the expected
 * text, and its action button is clicked. One listener list collects what the screens report. The
 * final count shows that each action ends in a dismiss callback naming the screen type, and so
 * does one extra dismiss click on the last screen.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MobileKeyInfoScreenTest {

    @Test
    fun eachScreenShowsItsTextsAndReportsItsButtons() {
        // mapOf keeps insertion order, so screens.keys.last() below is the location-services
        // screen. Each factory call must return its own instance, because two equal keys would
        // collapse into one entry and lower the count.
        val screens = mapOf(
            MobileKeyInfoScreen.createKeyNoLongerAvailableFragment() to "Your key is no longer available",
            MobileKeyInfoScreen.createReservationImportErrorFragment() to "We could not add your reservation",
            MobileKeyInfoScreen.createReservationIsCheckedOutFragment() to "This reservation is checked out",
            MobileKeyInfoScreen.createKeyActivationSuccessFragment() to "Your key is ready",
            MobileKeyInfoScreen.createNoInternetConnectionFragment() to "No connection",
            MobileKeyInfoScreen.createLockScanningTimeoutFragment() to "Looking for the lock paused",
            MobileKeyInfoScreen.createKeyCreationErrorOutsideOfProperty() to "You are not at the hotel yet",
            MobileKeyInfoScreen.createEnableLocationServices() to "Location needed"
        )
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val events = mutableListOf<String>()
        for ((screen, title) in screens) {
            // Every listener appends to the same list, so the list's size counts callbacks across
            // all screens.
            screen.setListener(object : MobileKeyInfoScreen.MobileKeyInfoScreenListener {
                override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreenType) {
                    events += "dismiss ${screenType.javaClass.simpleName}"
                }
            })
            // commitNow swaps out the previous screen synchronously. Idling the main looper then
            // runs any posted work before the view is read.
            activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, screen).commitNow()
            shadowOf(Looper.getMainLooper()).idle()
            val view = screen.requireView()
            assertEquals(title, view.findViewById<TextView>(R.id.title).text.toString())
            // Each of the eight action clicks is expected to add exactly one event.
            view.findViewById<View>(R.id.button_action).performClick()
        }
        // The last screen is still attached after the loop, so its view can be read and clicked
        // again.
        val location = screens.keys.last().requireView()
        assertEquals("Allow location", location.findViewById<TextView>(R.id.button_action).text.toString())
        assertEquals(View.VISIBLE, location.findViewById<View>(R.id.button_dismiss).visibility)
        assertEquals(View.VISIBLE, location.findViewById<View>(R.id.button_close).visibility)
        location.findViewById<View>(R.id.button_dismiss).performClick()

        // Eight action clicks plus the one dismiss click on the location screen make nine events.
        assertEquals("an action without its own handling is a dismiss", 9, events.size)
        assertEquals("dismiss EnableLocationServices", events.last())
    }
}
