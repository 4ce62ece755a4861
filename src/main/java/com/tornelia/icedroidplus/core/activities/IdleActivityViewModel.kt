/*
 * Loads the idle screen's ads and records impressions, posting to the hotel service on plain
 * background threads. loadAds answers at once from the shared AdvertisingInfo.advertisings list
 * when it holds any. Otherwise a thread fetches the ads and posts the list to advertisingInfo for
 * observers.
 */
package com.tornelia.icedroidplus.core.activities

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder
import com.tornelia.icedroidplus.core.global.utility.Utility
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The idle screen's ads: the ones loaded for the guest are kept (AdvertisingInfo.advertisings)
 * until the session changes; each ad the guest swipes to is recorded as seen.
 */
class IdleActivityViewModel(application: Application) : AndroidViewModel(application) {
    private val ads = MutableLiveData<List<AdvertisingInfo>>()
    val advertisingInfo: LiveData<List<AdvertisingInfo>> get() = ads

    fun loadAds() {
        // An empty cache also covers a hotel that has no ads, so such a hotel is asked again on
        // every call.
        if (AdvertisingInfo.advertisings.isNotEmpty()) {
            ads.value = AdvertisingInfo.advertisings
            return
        }
        thread {
            val response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/GetAdvertisings", guest().toString())
            // A failed request posts nothing and leaves the cache as it was.
            if (response.success()) {
                val list = JSONObject(response.mResponse).optJSONArray("advertisings")
                // A missing advertisings array yields an empty range, so list!! runs only when
                // there is a list.
                AdvertisingInfo.advertisings = (0 until (list?.length() ?: 0)).map { AdvertisingInfo.fromJson(list!!.getJSONObject(it)) }
                ads.postValue(AdvertisingInfo.advertisings)
            }
        }
    }

    fun recordAdImpression(ad: AdvertisingInfo) {
        thread {
            Utility.post(
                GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/SaveAdvertisingImpression",
                guest().addField("advertisingId", ad.advertisingId).toString()
            )
        }
    }

    private fun guest() = JSONBuilder().addField("guestId", GuestUserInfo.getInstance().guestUserId)
}
