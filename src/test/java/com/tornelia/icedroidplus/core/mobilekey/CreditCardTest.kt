/*
 * Drives the card entry page of MobileKeyActivity for reservation r2, whose requirement is no card
 * on file with manual entry allowed. It checks that the page's JavaScript bridge writes the card
 * into the stored reservation and that the button panel follows. The reservation is first copied
 * from the SDK into mobileKeyStatePersister, because cardState() reads from there and its !! needs
 * a stored row.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.creation.CreditCardFragment
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState
import com.tornelia.icedroidplus.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreditCardTest {
    private val backend = AppBackend()

    @After
    fun tearDown() = backend.close()

    private fun cardState() = backend.glue.mobileKeyStatePersister.getReservation("r2").blockingGet()!!.creditCardState

    @Test
    fun theCardPageHandsItsTokenToTheReservation() {
        // Fetches r2 through the SDK and stores it, so that both the activity and cardState find
        // it locally.
        backend.glue.sdk.flatMapCompletable { sdk -> sdk.getReservationById("r2").flatMapCompletable { backend.glue.mobileKeyStatePersister.persistReservation(it) } }.blockingAwait()
        val activity = Robolectric.buildActivity(MobileKeyActivity::class.java).setup().get()
        activity.creditCardNeeded("r2")
        val webView = { activity.findViewById<WebView>(R.id.webView) }
        // The fragment and its WebView are created asynchronously, so both the view and a loaded
        // URL are polled.
        waitUntil("the card page") { webView() != null && shadowOf(webView()).lastLoadedUrl != null }
        assertEquals("file:///android_asset/credit_card.html?environment=sandbox", shadowOf(webView()).lastLoadedUrl)

        // The page reaches the app through the object registered as "Android". Calling its methods
        // here does what the page's script would do.
        val bridge = shadowOf(webView()).getJavascriptInterface("Android") as CreditCardFragment.WebAppInterface
        assertTrue(bridge.getMyCheckToken()!!.startsWith("pt-"))
        // The fourth argument, 1111, is what the button then shows as the card's ending.
        bridge.setCreditCardToken("card-1", "visa", "411111", "1111", 12, 2030)
        waitUntil("the card saved") { cardState() is CreditCardState.ManualCcEntryIsSet }
        assertEquals("Use card ending in 1111", activity.findViewById<TextView>(R.id.ccButton).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ccButtonPanel).visibility)

        // Removing the token returns the state to r2's own requirement and hides the panel.
        bridge.removeCreditCardToken()
        waitUntil("the card removed") { cardState() == CreditCardState.CcIsNotOnFileAndManualEntryAllowed }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ccButtonPanel).visibility)
    }
}
