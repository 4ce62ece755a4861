/*
 * Tests signing in through the account web view of MobileKeyActivity when no account is stored.
 * Each URL is handed to the web view client's shouldOverrideUrlLoading, as a page navigation would
 * be. This checks the login page's address, the titles set for the register and login pages,
 * outside links and the app's own redirect scheme. Deep links carrying an invite token are instead
 * passed in the launch intent.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.allatro.mobilesdk.digitalkey.StandInBackend
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.creation.AccountWebViewFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationSelectFragment
import com.tornelia.icedroidplus.core.screen
import com.tornelia.icedroidplus.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A null email leaves the app signed out at launch, so the account web view is shown first.
     */
    private val backend = AppBackend(email = null)

    @After
    fun tearDown() = backend.close()

    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MobileKeyActivity::class.java, intent).setup().get()

    @Suppress("DEPRECATION")
    private fun MobileKeyActivity.openInWebView(url: String): Boolean {
        val webView = findViewById<WebView>(R.id.webView)
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    @Test
    fun theLoginPageLoadsAndItsRedirectSignsIn() {
        val activity = launch()
        val loaded = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The first loaded page must be the server's authorize endpoint carrying the app's client
        // id.
        assertTrue(loaded, loaded.startsWith("${backend.server.url}/oauth/authorize?client_id=${StandInBackend.CLIENT_ID}"))

        // Visiting the login page first, as a real flow would, before the redirect arrives.
        activity.openInWebView("${backend.server.url}/login?next=x")
        // A code the backend helper issues for one of its accounts.
        val code = StandInBackend.authorizationCode(backend.server.url, "ann@hotelapp.example")
        // The redirect on the app's own scheme carries the code, and the app handles it rather
        // than the web view.
        assertTrue(activity.openInWebView("icedroid://auth?code=$code"))

        waitUntil("the reservation list") { activity.screen is ReservationSelectFragment }
        assertNotNull(backend.glue.credentialsProvider.getAccessToken())
        // After sign-in, the page-specific title is replaced by the app name.
        assertEquals("the activity's own title again", activity.getString(R.string.app_name), activity.title)
    }

    @Test
    fun pagesAreReportedAndHotelLinksOpenInACustomTab() {
        val activity = launch()
        // False here means the register page stays in the web view. Its title is checked next.
        assertEquals(false, activity.openInWebView("${backend.server.url}/register?next=x"))
        assertEquals(activity.getString(R.string.create_account), activity.title)
        activity.openInWebView("${backend.server.url}/login?next=x")
        assertEquals(activity.getString(R.string.sign_in), activity.title)

        // An outside page is taken by the app and opened by starting an activity whose data is the
        // same URI.
        assertTrue(activity.openInWebView("https://hotelapp.example/terms"))
        assertEquals(Uri.parse("https://hotelapp.example/terms"), shadowOf(activity).nextStartedActivity.data)

        // A redirect reporting a finished registration returns to the login page.
        activity.openInWebView("icedroid://auth?registered=true")
        waitUntil("the login page again") { activity.screen is AccountWebViewFragment }
    }

    @Test
    fun aDeepLinkSignsInAndOpensItsReservation() {
        // The token and invite code in the link are exchanged for a sign-in, which then leads to
        // that reservation.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("icedroid://invite?token=dl-r1&invite_code=INV-1")))

        waitUntil("the reservation") { activity.screen is ReservationDetailsFragment }
        assertNotNull(backend.glue.credentialsProvider.getAccessToken())
    }

    @Test
    fun aFailedDeepLinkExchangeEndsAtTheLogin() {
        // The exchange fails for this token, and the flow falls back to the login page.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("icedroid://invite?token=wrong&invite_code=INV-1")))

        waitUntil("the login page") { activity.screen is AccountWebViewFragment }
    }
}
