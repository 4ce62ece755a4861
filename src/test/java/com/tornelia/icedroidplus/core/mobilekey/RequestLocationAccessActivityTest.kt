/*
 * Tests the activity that gathers location access before a key is made. With both location
 * permissions granted and the GPS provider on, the activity finishes during setup with RESULT_OK.
 * With nothing granted, it stays open on the location info screen. That screen's action first
 * requests the permissions and, once they are denied, opens the app's details settings instead.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.tornelia.icedroidplus.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestLocationAccessActivityTest {
    /**
     * Robolectric's application. Permissions granted on its shadow are what the activity built
     * afterwards sees.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withPermissionsAndLocationOnTheCallerGetsOk() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val activity = Robolectric.buildActivity(RequestLocationAccessActivity::class.java).setup().get()

        // The activity finished during setup, so no screen was ever needed.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun otherwiseTheInfoScreenAsksForThem() {
        // Nothing is granted in this test, so the activity must ask.
        val activity = Robolectric.buildActivity(RequestLocationAccessActivity::class.java).setup().get()

        assertFalse(activity.isFinishing)
        assertEquals("Location needed", activity.findViewById<TextView>(R.id.title).text.toString())
        activity.findViewById<View>(R.id.button_action).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Only the first requested permission is checked here. The denial below answers two
        // entries.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0])

        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        // The same request object means no new permission request was recorded after the denial.
        assertSame("a denial is not asked again at once", request, shadowOf(activity).lastRequestedPermission)
        activity.findViewById<View>(R.id.button_action).performClick()
        assertEquals("denied for good, the action opens the app's settings",
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
