/*
 * Walks the user through granting location permission and turning on device location, then reports
 * the outcome through RequestLocationAccessContract, which maps RESULT_OK to true. An info screen
 * fragment is shown first, and its action button drives requestPermissionsOrFinish. That method
 * takes one step at a time: it asks for permissions, opens app settings after a permanent denial,
 * or asks to enable the location service. onResume rechecks both conditions whenever the user
 * comes back, so success reached through any settings screen finishes with RESULT_OK. Dismissing
 * the screen finishes without setting a result.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat

import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.location.IceLocationManager
import com.tornelia.icedroidplus.core.global.utility.IceLogger

class RequestLocationAccessActivity : BaseKeyActivity(), MobileKeyInfoScreen.MobileKeyInfoScreenListener {

    /**
     * Set only after a denial for which the system no longer shows a rationale. While it is true,
     * the next action opens app settings instead of asking again.
     */
    private var locationPermissionsPermanentlyDenied = false

    /**
     * Launches this activity with no input. Finishing through dismissal leaves the default
     * canceled result, which parses as false.
     */
    class RequestLocationAccessContract : ActivityResultContract<Unit, Boolean>() {
        override fun createIntent(context: Context, input: Unit): Intent =
            Intent(context, RequestLocationAccessActivity::class.java)
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            resultCode == Activity.RESULT_OK
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_location_access)
        // After recreation the fragment manager restores the existing info screen, so a new one is
        // added only on first creation and two screens never stack.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragmentContainer,
                    MobileKeyInfoScreen.createEnableLocationServices()
                )
                .commit()
        }
    }

    override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
        finish()
    }

    override fun infoScreenOnAction(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
        when (screenType) {
            is MobileKeyInfoScreen.MobileKeyInfoScreenType.EnableLocationServices -> {
                requestPermissionsOrFinish()
            }
            else -> {
                // Only the enable-location screen is shown here, so any other type is treated as a
                // programming error.
                throw IllegalArgumentException("Unsupported screen type $screenType")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Covers returning from the permission dialog, app settings or location settings. Once
        // both permissions are granted and location is on, the activity finishes successfully
        // without another tap.
        if (hasPermissions() && isLocationEnabled()) {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Each call advances one step. For example, with permissions granted but location off, it only
     * asks to enable the service, and a later onResume or action call finishes.
     */
    private fun requestPermissionsOrFinish() {
        if (!hasPermissions()) {
            if (locationPermissionsPermanentlyDenied) {
                openAppSettings()
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ),
                    REQUEST_CODE_PERMISSIONS
                )
            }
        } else if (!isLocationEnabled()) {
            requestEnableLocationService()
        } else {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant moves on to the location-service step. A denial waits for the screen's action,
        // which opens the app's settings once the system no longer asks (no rationale).
        if (hasPermissions()) {
            requestPermissionsOrFinish()
        } else {
            locationPermissionsPermanentlyDenied =
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun openAppSettings() {
        val appSettingsIntent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${packageName}")
        )
        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
        appSettingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(appSettingsIntent)
    }

    private fun openLocationSettings() {
        try {
            startActivity(
                Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (t: Throwable) {
            openAppSettings()
        }
    }

    private fun requestEnableLocationService() {
        IceLocationManager.requestEnableLocationService(
            this,
            REQUEST_CHECK_LOCATION_SETTINGS,
            object : IceLocationManager.LocationSettingsCallback {
                // The throwable may be null, in which case logging is skipped, but location
                // settings are still opened as the manual route.
                override fun locationEnablingError(throwable: Throwable?) {
                    if (throwable != null) {
                        IceLogger.e(
                            TAG,
                            "Failed to enable location access",
                            throwable
                        )
                    }
                    openLocationSettings()
                }
            }
        )
    }

    /**
     * Both must be granted. A user who grants only approximate (coarse) location leaves this
     * false, so the flow asks again.
     */
    private fun hasPermissions() =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    private fun isLocationEnabled() =
        IceLocationManager.getInstance().isLocationEnabledInDevice(this, false)

    companion object {
        private const val TAG = "RequestLocationAccessActivity"
        private const val REQUEST_CHECK_LOCATION_SETTINGS = 102
        private const val REQUEST_CODE_PERMISSIONS = 10067
    }
}
