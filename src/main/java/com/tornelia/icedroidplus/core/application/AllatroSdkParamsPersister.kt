package com.tornelia.icedroidplus.core.application

import android.content.Context
import com.tornelia.icedroidplus.core.R
import io.reactivex.Single

/**
 * The mobile-key SDK's settings: the back end's base URL and the app's OAuth client id.
 */
data class AllatroSdkParams(
    val kcsBaseUrl: String,
    val oAuthClientId: String
)

/**
 * Keeps the SDK's settings; until some are saved, the app's settings resource gives them.
 */
class AllatroSdkParamsPersister(private val context: Context) {
    private val preferences = context.getSharedPreferences("allatro_sdk_params", Context.MODE_PRIVATE)

    val allatroSdkParams: Single<AllatroSdkParams>
        get() = Single.fromCallable {
            AllatroSdkParams(
                preferences.getString(KCS_BASE_URL, null) ?: context.getString(R.string.kcs_base_url),
                preferences.getString(OAUTH_CLIENT_ID, null) ?: context.getString(R.string.oauth_client_id)
            )
        }

    fun save(params: AllatroSdkParams) {
        preferences.edit()
            .putString(KCS_BASE_URL, params.kcsBaseUrl)
            .putString(OAUTH_CLIENT_ID, params.oAuthClientId)
            .apply()
    }

    companion object {
        private const val KCS_BASE_URL = "kcs_base_url"
        private const val OAUTH_CLIENT_ID = "oauth_client_id"
    }
}
