/*
 * Loads the request list on the IO dispatcher and publishes it through LiveData as LoadedRequests,
 * which holds a list and a success flag. For global users the items come from the local receipt
 * database, after a 24-hour cutoff is applied. For guests they come from a web service call keyed
 * by guest id. A failed service call republishes the last list with the flag set to false.
 */
package com.tornelia.icedroidplus.core.fragments

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.domain.RequestInfo
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder
import com.tornelia.icedroidplus.core.global.utility.Utility
import com.tornelia.icedroidplus.core.utility.db.DatabaseClient
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RequestFragmentViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Private mutable backing field; callers see only the read-only requests view.
     */
    private val _requests = MutableLiveData<LoadedRequests>()
    val requests: LiveData<LoadedRequests> = _requests

    fun loadRequests() {
        // The database and network calls run off the main thread, which is why results are sent
        // with postValue rather than setValue.
        viewModelScope.launch(Dispatchers.IO) {
            if (GlobalSettings.getInstance().isGlobalUser) {
                val appDb = DatabaseClient.getInstance(getApplication()).receiptDatabase
                val requestedInfoItemDao = appDb.requestedInfoItemDao()
                // get a timestamp 24 hours in the past
                val timestamp = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
                // Passes a cutoff of now minus 24 hours before the remaining items are read. For
                // example, a call at 10:00 passes 10:00 on the previous day.
                requestedInfoItemDao.deleteStaleItems(Date(timestamp))

                val timeFormat = IceCalendarManager.getDateTimeFormatICS("h:mm a")
                val dateFormat = IceCalendarManager.getDateTimeFormatICS("MM.dd.yy")
                val requestInfoItems = requestedInfoItemDao.queryAll()
                val requests = mutableListOf<RequestInfo>()
                for (item in requestInfoItems) {
                    val requestInfo = RequestInfo()
                    requestInfo.description = item.description
                    requestInfo.type = item.type
                    // Date and time are formatted separately from the same timestamp. A due time
                    // of 14:05 gives a dueTime of 2:05 PM, and dueDate follows the MM.dd.yy
                    // pattern.
                    requestInfo.dueDate = dateFormat.print(item.dueDateTime.time)
                    requestInfo.dueTime = timeFormat.print(item.dueDateTime.time)
                    requests.add(requestInfo)
                }
                _requests.postValue(LoadedRequests(requests, true))
            } else {
                val json = JSONBuilder()
                json.addField("guestId", GuestUserInfo.getInstance().guestUserId)

                val uri = (GlobalSettings.getInstance().icsUrl + "WSMyAccount.asmx/GetMyAccountOrderHistory")
                val response: ServiceResponse = Utility.post(uri, json.toString())

                if (response.success()) {
                    val reqs = RequestInfo.parseJson(response.mResponse)
                    _requests.postValue(LoadedRequests(reqs, true))
                } else {
                    // Falls back to the previously published list, or to an empty list if nothing
                    // has loaded yet, so a failed refresh keeps showing the old rows.
                    val loadedRequests = requests.value?.requests ?: emptyList()

                    // Something went wrong/failed
                    _requests.postValue(LoadedRequests(loadedRequests, false))
                }
            }
        }
    }
}
