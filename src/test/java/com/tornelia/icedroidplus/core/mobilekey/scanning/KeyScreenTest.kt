/*
 * Runs KeyActivity under Robolectric with a shadowed Bluetooth adapter, GPS provider and
 * permissions. It uses the static switches of Alv2ServiceStart (result code, lock in reach) to
 * check opening, refusal, permission and Bluetooth enable requests, and the paused scan. Requests
 * the screen starts for a result are answered through the activity shadow, as the system would
 * return them. Because those switches are static, tearDown resets them after each test.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.miwa.alv2core.ble.Alv2ServiceStart
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.KeyActivity
import com.tornelia.icedroidplus.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyScreenTest {
    private val backend = AppBackend()

    @After
    fun tearDown() {
        // Static values outlive the test instance, so they go back to code 0 and a lock in reach
        // for the next test.
        Alv2ServiceStart.setLockResultCode(0)
        Alv2ServiceStart.setLockInReach(true)
        backend.close()
    }

    /**
     * GPS is always switched on, so only Bluetooth and the four location and Bluetooth permissions
     * vary between tests.
     */
    private fun phone(bluetoothOn: Boolean, permissionsGranted: Boolean = true) {
        if (permissionsGranted) shadowOf(backend.app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        shadowOf((backend.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(bluetoothOn)
        shadowOf(backend.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private fun keyScreen(reservationId: String) =
        Robolectric.buildActivity(KeyActivity::class.java, KeyActivity.intent(backend.app, reservationId)).setup().get()

    /**
     * Unlike the ID flow helper, this also returns the text of hidden views.
     */
    private fun KeyActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    @Test
    fun whenReadyTheKeyOpensTheLockAndShowsEachResult() {
        phone(bluetoothOn = true)
        val activity = keyScreen("r8")
        // With Bluetooth on and permissions granted, the door opens without any click.
        waitUntil("the door to open") { activity.text(R.id.keyStatus) == activity.getString(R.string.key_opened) }

        // Result code 16 makes the next open attempt show key_not_opened.
        Alv2ServiceStart.setLockResultCode(16)
        activity.findViewById<TextView>(R.id.openButton).performClick()
        waitUntil("the refusal") { activity.text(R.id.keyStatus) == activity.getString(R.string.key_not_opened) }
    }

    @Test
    fun aFreshPhoneGrantsWhatTheScreenAsksAndReachesTheKey() {
        phone(bluetoothOn = true, permissionsGranted = false)
        val activity = keyScreen("r8")
        waitUntil("the door to open") {
            // The grant runs inside the poll because the screen may ask again after each answer;
            // every pass answers whatever it started last.
            allowRequestedPermissions(activity)
            activity.text(R.id.keyStatus) == activity.getString(R.string.key_opened)
        }
    }

    /** Answers the screen's permission request, if any, as the system does when the guest allows all. */
    private fun allowRequestedPermissions(activity: Activity) {
        shadowOf(activity).nextStartedActivityForResult?.let { allow(activity, it.intent) }
    }

    private fun allow(activity: Activity, request: Intent) {
        // The answer repeats the requested names with an all-zero results array, and zero is
        // PackageManager.PERMISSION_GRANTED for each.
        val names = request.getStringArrayExtra(PERMISSION_NAMES)!!
        // Granting on the application shadow first makes later permission checks agree with the
        // answer.
        shadowOf(backend.app).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, IntArray(names.size)))
    }

    /** Allows each permission the screen asks for until it starts the request looked for. */
    private fun allowPermissionsUntil(activity: Activity, wanted: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitUntil("the request") {
            val request = shadowOf(activity).nextStartedActivityForResult?.intent
            // Requests that do not match are allowed, so the screen goes on. The first match is
            // returned unanswered, for the test to answer.
            if (request != null) if (wanted(request)) found = request else allow(activity, request)
            found != null
        }
        return found!!
    }

    @Test
    fun aFreshPhoneWithBluetoothOffIsAskedToTurnItOnOnceGranted() {
        phone(bluetoothOn = false, permissionsGranted = false)
        val activity = keyScreen("r8")
        val enable = allowPermissionsUntil(activity) { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
        // Bluetooth is asked for only once permissions are granted; cancelling it shows the
        // enabling-denied message.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null)
        waitUntil("the message") { activity.text(R.id.title) == activity.getString(R.string.key_bluetooth_enabling_denied_title) }
    }

    @Test
    fun aCancelledNearbyDevicesRequestIsNotMadeAgainAndTheDialogUpMovesOn() {
        phone(bluetoothOn = true, permissionsGranted = false)
        val activity = keyScreen("r8")
        val nearby = allowPermissionsUntil(activity) { Manifest.permission.BLUETOOTH_SCAN in it.getStringArrayExtra(PERMISSION_NAMES).orEmpty() }
        // Cancelling returns null data; idling the looper lets the screen react before the check
        // that it started no new request.
        shadowOf(activity).receiveResult(nearby, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // Answering the same request again with a grant lets the screen carry on to the open door.
        allow(activity, nearby)
        waitUntil("the door to open") { activity.text(R.id.keyStatus) == activity.getString(R.string.key_opened) }
    }

    @Test
    fun withNoLockInReachScanningPausesUntilItsButtonScansAgain() {
        phone(bluetoothOn = true)
        Alv2ServiceStart.setLockInReach(false)
        val activity = keyScreen("r8")
        val paused = { activity.findViewById<TextView>(R.id.title)?.text?.toString() == "Looking for the lock paused" }
        // Each poll moves the main looper on by a second, because the scan reaches its paused
        // state only as looper time passes.
        waitUntil("the paused screen") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); paused() }
        activity.findViewById<View>(R.id.button_dismiss).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("dismissing closes it", paused())

        // The open button scans again, and with no lock in reach the scan pauses again.
        activity.findViewById<View>(R.id.openButton).performClick()
        waitUntil("the paused screen again") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); paused() }
        Alv2ServiceStart.setLockInReach(true)
        // With the lock back in reach, the paused screen's action button scans again, and this
        // time the door opens.
        activity.findViewById<View>(R.id.button_action).performClick()
        waitUntil("the door to open") { activity.text(R.id.keyStatus) == activity.getString(R.string.key_opened) }
    }

    @Test
    fun aDormakabaKeyOpensItsLockThroughTheWallet() {
        phone(bluetoothOn = true)
        val activity = keyScreen("r1")
        waitUntil("the door to open") { activity.text(R.id.keyStatus) == activity.getString(R.string.key_opened) }
    }

    @Test
    fun bluetoothOffIsAskedForAndARefusalShowsItsMessage() {
        phone(bluetoothOn = false)
        val activity = keyScreen("r8")

        // No waiting is needed: permissions are granted up front, so the enable request has
        // already started when setup returns.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitUntil("the message") { activity.text(R.id.title) == activity.getString(R.string.key_bluetooth_enabling_denied_title) }
    }

    companion object {
        /**
         * The platform's permission request intent carries the names and results under these
         * extras, so receiveResult must carry both for the screen to read the answer.
         */
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
