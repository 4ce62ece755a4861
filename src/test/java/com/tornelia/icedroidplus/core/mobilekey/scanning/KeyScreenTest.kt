package com.tornelia.icedroidplus.core.mobilekey.scanning

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.widget.TextView
import com.miwa.alv2core.ble.Alv2ServiceStart
import com.tornelia.icedroidplus.core.AppBackend
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.KeyActivity
import com.tornelia.icedroidplus.core.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyScreenTest {
    private val backend = AppBackend()

    @After
    fun tearDown() {
        Alv2ServiceStart.setLockResultCode(0)
        backend.close()
    }

    private fun phone(bluetoothOn: Boolean) {
        shadowOf(backend.app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        shadowOf((backend.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(bluetoothOn)
        shadowOf(backend.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private fun keyScreen(reservationId: String) =
        Robolectric.buildActivity(KeyActivity::class.java, KeyActivity.intent(backend.app, reservationId)).setup().get()

    private fun KeyActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    @Test
    fun whenReadyTheKeyOpensTheLockAndShowsEachResult() {
        phone(bluetoothOn = true)
        val activity = keyScreen("r8")
        waitUntil("the door to open") { activity.text(R.id.keyStatus) == activity.getString(R.string.key_opened) }

        Alv2ServiceStart.setLockResultCode(16)
        activity.findViewById<TextView>(R.id.openButton).performClick()
        waitUntil("the refusal") { activity.text(R.id.keyStatus) == activity.getString(R.string.key_not_opened) }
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

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitUntil("the message") { activity.text(R.id.title) == activity.getString(R.string.key_bluetooth_enabling_denied_title) }
    }
}
