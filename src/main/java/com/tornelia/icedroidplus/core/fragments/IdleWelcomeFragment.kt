/*
 * Shows the idle welcome screen: a localized greeting, the guest's name and a get-started button.
 * The texts are filled in when the view is created. They are refilled whenever descriptions reload
 * or the session reports any change, with each callback posted to the view's message queue. Both
 * listeners are registered in onViewCreated and removed in onDestroyView. The button leaves the
 * idle screen, reloads the app or finishes the activity, depending on the type of the host
 * activity.
 */
package com.tornelia.icedroidplus.core.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.activities.BaseIceActivity
import com.tornelia.icedroidplus.core.activities.IdleActivity
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.Session
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener

class IdleWelcomeFragment : Fragment(R.layout.fragment_idle_welcome) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ActiveButtonPlus>(R.id.actionButton).setOnClickListener {
            val activity = requireActivity()

            // Unlike the advertisement button, an activity that is neither IdleActivity nor
            // BaseIceActivity is simply finished.
            if (activity is IdleActivity) {
                IdleActivity.exitIdleActivity(activity)
            } else if (activity is BaseIceActivity) {
                activity.reloadApp()
            } else {
                activity.finish()
            }
        }

        setIceDescriptions()
        Session.addOnSessionUpdatedListener(onSessionUpdatedListener)
        IceDescriptions.addOnIceDescriptionLoadedListener(onIceDescriptionsLoadedListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Session.removeOnSessionUpdatedListener(onSessionUpdatedListener)
        IceDescriptions.removeOnIceDescriptionLoadedListener(onIceDescriptionsLoadedListener)
    }

    private val onIceDescriptionsLoadedListener =
        IceDescriptions.OnIceDescriptionsLoadedListener { view?.post { setIceDescriptions() } }

    /**
     * All three session callbacks ignore their arguments and do the same full refresh, since the
     * subtitle is read from the current GuestUserInfo each time.
     */
    private val onSessionUpdatedListener: OnSessionUpdatedListener =
        object : OnSessionUpdatedListener {
            override fun onSessionUpdated(success: Boolean) {
                view?.post { setIceDescriptions() }
            }

            override fun onGuestUserUnavailable() {
                view?.post { setIceDescriptions() }
            }

            override fun onUserUpdated(success: Boolean) {
                view?.post { setIceDescriptions() }
            }
        }

    private fun setIceDescriptions() {
        // An update posted just before the view was destroyed finds no view and does nothing.
        if (view == null) return
        requireView().findViewById<TextViewPlus>(R.id.titleView)?.apply {
            text = IceDescriptions["idle", "dashboardGreeting"]
        }
        requireView().findViewById<ActiveButtonPlus>(R.id.actionButton)?.apply {
            text = IceDescriptions["idle", "getStartedLabel"]
        }
        requireView().findViewById<TextViewPlus>(R.id.subtitleView)?.apply {
            text = guestDisplayName
        }
    }

    /**
     * Prefers displayName and falls back to guestName when displayName is null, blank or the text
     * "null". For example, a blank displayName with guestName "Guest" gives "Guest". A null result
     * becomes an empty string.
     */
    private val guestDisplayName: String
        get() {
            val guestInfo = GuestUserInfo.getInstance()
            var name = guestInfo.displayName
            if (name.isNullOrBlank() || "null".equals(name, ignoreCase = true)) {
                name = guestInfo.guestName
            }

            // The name is dropped only when both the chosen name and guestUserId are the text
            // "null", in any letter case.
            if ("null".equals(name, ignoreCase = true)
                && "null".equals(guestInfo.guestUserId, ignoreCase = true)
            ) {
                name = null
            }

            return name ?: ""
        }
}
