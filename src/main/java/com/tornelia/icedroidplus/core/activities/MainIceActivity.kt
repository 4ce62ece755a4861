/*
 * The launcher screen. onCreate builds the layout through BaseIceActivity and sets up the floating
 * mobile-key button, then subscribes to session updates and starts a session load. The hotel logo
 * is loaded on every resume and again from either session callback. While the screen is resumed,
 * each user interaction restarts the idle timer, which stops on pause. Back presses go to the key
 * button first.
 */
package com.tornelia.icedroidplus.core.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.domain.HotelInformation
import com.tornelia.icedroidplus.core.global.utility.IceImageManager
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyActivity
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyButtonHelper
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager
import com.tornelia.icedroidplus.core.utility.Session
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout

/**
 * The app's start: the hotel's welcome, the way into the mobile key, the floating key button for
 * the guest's keys; left alone, it gives way to the idle screen.
 */
open class MainIceActivity : BaseIceActivity() {
    private val mobileKeyButtonHelper = MobileKeyButtonHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_main_ice)
        mobileKeyButtonHelper.create(this, false, findViewById<RapidFloatingActionLayout>(R.id.mobileKeyContainer))
        // The listener is added before load so that an update from this load is not missed;
        // onDestroy removes it again.
        Session.addOnSessionUpdatedListener(sessionListener)
        Session.load()
    }

    /** The hotel's logo comes with the session. */
    private val sessionListener = object : OnSessionUpdatedListener {
        // The image view is touched only through runOnUiThread. A failed update still loads
        // whatever logo HotelInformation holds at that moment.
        override fun onSessionUpdated(success: Boolean) = runOnUiThread { loadHotelLogo() }

        override fun onGuestUserUnavailable() = runOnUiThread { loadHotelLogo() }
    }

    private fun loadHotelLogo() =
        IceImageManager.getInstance().loadImage(this, HotelInformation.getInstance().logo, findViewById<ImageView>(R.id.hotelLogoView), 0)

    override fun getViews() {}

    override fun setListeners() {
        findViewById<TextView>(R.id.mobileKeyEntry).setOnClickListener { startActivity(Intent(this, MobileKeyActivity::class.java)) }
    }

    override fun setIceDescriptions() {
        findViewById<TextView>(R.id.welcomeTitle).text = IceDescriptions["idle", "dashboardGreeting"]
        findViewById<TextView>(R.id.mobileKeyEntry).text = IceDescriptions["main", "mobileKeyLabel"]
    }

    override fun onResume() {
        super.onResume()
        loadHotelLogo()
        // Refreshed on every resume, so the key button reflects the guest's reservations each time
        // this screen comes back.
        mobileKeyButtonHelper.refreshReservations()
        IceTimeoutManager.getInstance().startWindowTimer(this, window)
    }

    override fun onPause() {
        super.onPause()
        IceTimeoutManager.getInstance().stopWindowTimer()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        IceTimeoutManager.getInstance().startWindowTimer(this, window)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The helper gets the back press first and returns true when it used it; only otherwise
        // does the screen handle it.
        if (!mobileKeyButtonHelper.onBackPressed()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Session.removeOnSessionUpdatedListener(sessionListener)
        mobileKeyButtonHelper.destroy()
    }
}

/**
 * The in-room tablet's home, which the idle screen returns to when the settings ask for it.
 */
class DashboardIceActivity : MainIceActivity()
