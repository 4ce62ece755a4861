/*
 * A single shared instance, reached through getInstance, turns key-flow screen and tap events into
 * info log lines under the MobileKeyEvent tag. Screen events also record the activity's class
 * name, for example "Screen: login (…)" for onLoginScreen.
 */
package com.tornelia.icedroidplus.core.mobilekey.util

import android.app.Activity
import timber.log.Timber

/**
 * The key flow's screen and tap events, for usage analytics; no analytics service runs here, so
 * they are logged.
 */
class MobileKeyEventHandler private constructor() {
    fun onLoginScreen(activity: Activity) = screen(activity, "login")
    fun onRegistrationScreen(activity: Activity) = screen(activity, "registration")
    fun onReservationListScreen(activity: Activity) = screen(activity, "reservation list")
    fun onReservationManualImportLandingScreen(activity: Activity) = screen(activity, "manual import")
    fun onCreditCardScreen(activity: Activity) = screen(activity, "credit card")
    fun onFloatingKeyCreated() = Timber.tag(TAG).i("Shown: floating key")
    fun onFloatingKeyTapped() = Timber.tag(TAG).i("Tap: floating key")

    /**
     * localClassName is the activity's class name relative to the app's package.
     */
    private fun screen(activity: Activity, name: String) = Timber.tag(TAG).i("Screen: %s (%s)", name, activity.localClassName)

    companion object {
        private const val TAG = "MobileKeyEvent"
        private val INSTANCE = MobileKeyEventHandler()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
