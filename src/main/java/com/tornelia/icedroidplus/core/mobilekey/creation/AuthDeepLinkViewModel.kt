/*
 * Exchanges a deep-link token and invite code for reservation data from a server, then runs the
 * credentials provider's auth step with the returned code and reports the result as UI state.
 * authenticateDeepLink does all of this in one coroutine on the IO dispatcher. It reads the
 * persisted SDK params, posts a JSON request with a synchronous OkHttp call and checks the reply.
 * On success it starts an Rx auth call whose subscription lives in disposable until onCleared.
 * uiState starts as Empty and moves to Error on any failure, or to Success once the auth call
 * succeeds.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.IceClient
import com.tornelia.icedroidplus.core.global.utility.isBlankOrEqualsNull
import com.tornelia.icedroidplus.core.model.AuthDeeplinkRequest
import com.tornelia.icedroidplus.core.model.DeepLinkData
import com.allatro.auth.AllatroBaseCredentialsProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AuthDeepLinkViewModel(application: Application) : AndroidViewModel(application) {

    /*
        Use a CompositeDisposable to clear all subscription after onCleared() is called
     */
    private var disposable: CompositeDisposable = CompositeDisposable()

    /*
        Use a MutableStateFlow to store the data which will be consumed by the UI.
        This is an implementation of the Observer pattern
     */
    private val _uiState = MutableStateFlow<LatestNewsUiState<DeepLinkData>>(LatestNewsUiState.Empty)

    /*
        Expose the MutableStateFlow as a read-only StateFlow to be consumed in the UI
        and prevent its value from being changed in the UI
     */
    val uiState: StateFlow<LatestNewsUiState<DeepLinkData>> = _uiState

    /**
     * Results only reach the caller through uiState; each call launches a new coroutine and may
     * overwrite the state left by an earlier call.
     */
    fun authenticateDeepLink(token: String, inviteCode: String, credentialsProvider: AllatroBaseCredentialsProvider) {
        viewModelScope.launch(Dispatchers.IO) {
            // blockingGet is acceptable here only because this coroutine runs on Dispatchers.IO
            // and not on the main thread.
            val allatroSdkParams = IceApp.get(getApplication<Application>()).iceAllatroGlue.allatroSdkParamsPersister
                .allatroSdkParams
                .blockingGet()

            val request = AuthDeeplinkRequest(
                invite_code = inviteCode,
                token = token,
                client_id = allatroSdkParams.oAuthClientId
            )
            // The endpoint is kcsBaseUrl with a fixed path appended, sent as a POST with a JSON
            // media type.
            val httpRequest = Request.Builder()
                .url("${allatroSdkParams.kcsBaseUrl}/v1/reservations/deep-link")
                .post(request.toBuilder().toString().toRequestBody("application/json".toMediaType()))
                .build()

            val client = IceClient(getApplication<Application>()).mDefaultClient

            // runCatching turns network exceptions, non-2xx replies and invalid payloads into one
            // failed Result, so every failure ends as an Error state instead of crashing the
            // coroutine.
            val outcome = kotlin.runCatching {
                val response = client.newCall(httpRequest).execute()
                // use closes the response in both the success and the throwing branch.
                response.use { if (response.isSuccessful) {
                    val data = Gson().fromJson(requireNotNull(response.body).charStream(), DeepLinkData::class.java)
                    // Both fields are required; code is the value handed to performAuth below.
                    if (isBlankOrEqualsNull(data.code) || isBlankOrEqualsNull(data.reservation_id)) {
                        throw IllegalStateException("Invalid deep-link data $data")
                    }
                    data
                } else {
                    throw IllegalStateException(
                        "Unable to exchange token. ${response.code}:${response.message}"
                    )
                } }
            }

            // This state write happens on the IO thread, while the Rx callbacks below write on the
            // main thread.
            outcome.exceptionOrNull()?.let { _uiState.value = LatestNewsUiState.Error(it) }

            outcome.onSuccess {
                // performAuth runs on the Rx io scheduler and delivers results on the main thread;
                // adding the subscription to disposable lets onCleared cancel an auth still in
                // flight.
                credentialsProvider.performAuth(it.code)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { _uiState.value = LatestNewsUiState.Success(it) },
                        { _uiState.value = LatestNewsUiState.Error(it) }
                    ).addTo(disposable)
            }
        }
    }

    /*
        dispose the subscriptions to prevent memory leaks
     */
    override fun onCleared() {
        super.onCleared()
        // Once disposed, RxJava disposes any subscription added later straight away.
        disposable.dispose()
    }
}
