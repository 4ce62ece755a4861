/*
 * Fills the tablet's shared hotel and guest singletons from two service calls, run one after the
 * other on a new thread. The hotel call sets the logo and home images only when it succeeds. The
 * guest call either fills the guest, clears it on status 404, or leaves it. Listeners are then
 * told on that same background thread, so they must hop to the main thread before touching views.
 */
package com.tornelia.icedroidplus.core.utility

import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.domain.HomeInfo
import com.tornelia.icedroidplus.core.domain.HotelInformation
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder
import com.tornelia.icedroidplus.core.global.utility.Utility
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The tablet's session with the hotel's services: the room's guest with their messages, the hotel
 * and its home pictures. Listeners hear each (re)load.
 */
object Session {
    /**
     * Copy-on-write lets listeners be added or removed while a load iterates them on another
     * thread.
     */
    private val listeners = CopyOnWriteArrayList<OnSessionUpdatedListener>()

    @JvmStatic
    fun addOnSessionUpdatedListener(listener: OnSessionUpdatedListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeOnSessionUpdatedListener(listener: OnSessionUpdatedListener) {
        listeners.remove(listener)
    }

    /** Loads the session in the background. */
    @JvmStatic
    fun load() = thread { loadNow() }

    private fun loadNow() {
        // Each endpoint path is appended directly to this base URL.
        val ics = GlobalSettings.getInstance().icsUrl
        val hotel = Utility.post(ics + "WSHotel.asmx/GetHotelInformation", "{}")
        // A failed hotel call keeps the previous logo and images and does not stop the guest call.
        if (hotel.success()) {
            val info = JSONObject(hotel.mResponse)
            HotelInformation.getInstance().logo = info.optString("logo")
            val images = info.optJSONArray("homeImages")
            // Missing homeImages give an empty list; the !! is reached only when the array exists.
            HomeInfo.getInstance().HomeImages = (0 until (images?.length() ?: 0)).map { HomeInfo.HomeImage(images!!.getString(it)) }
        }
        // The body carries the locale's language code, for example {"languageId":"en"}.
        val guest = Utility.post(ics + "WSMyAccount.asmx/GetGuestUser", JSONBuilder().addField("languageId", GlobalSettings.getInstance().locale.language).toString())
        val info = GuestUserInfo.getInstance()
        if (guest.success()) {
            val json = JSONObject(guest.mResponse)
            // Missing fields become the text "null", not a null reference.
            info.guestUserId = json.optString("guestUserId", "null")
            info.displayName = json.optString("displayName", "null")
            info.guestName = json.optString("guestName", "null")
            val messages = json.optJSONArray("messages")
            // Each message must have an id, or getString throws JSONException; a missing title or
            // body becomes an empty string.
            info.messages = (0 until (messages?.length() ?: 0)).map { i ->
                messages!!.getJSONObject(i).let { GuestUserInfo.Message(it.getString("id"), it.optString("title"), it.optString("body")) }
            }
        }
        when {
            // Only 404 clears the guest. Any other status, failed or not, reports onSessionUpdated
            // with the guest call's success.
            guest.mStatus == 404 -> {
                info.guestUserId = "null"
                info.displayName = null
                info.guestName = null
                info.messages = emptyList()
                listeners.forEach { it.onGuestUserUnavailable() }
            }
            else -> listeners.forEach { it.onSessionUpdated(guest.success()) }
        }
    }
}
