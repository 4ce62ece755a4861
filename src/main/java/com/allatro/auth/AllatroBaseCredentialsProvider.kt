/*
 * Implements the SDK's credentials contract over SharedPreferences. performAuth and refreshToken
 * both post a form to the token endpoint and store the two tokens from its JSON answer.
 * getAccessToken reads the stored access token back.
 */
package com.allatro.auth

import android.content.Context
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.google.gson.JsonParser
import io.reactivex.Completable
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The signed-in guest's OAuth tokens for the mobile-key back end: an authorization code from the
 * sign-in page (or a deep link) is exchanged for an access and a refresh token, which are kept
 * in the app's preferences.
 */
class AllatroBaseCredentialsProvider(
    context: Context,
    val kcsBaseUrl: String,
    val oAuthClientId: String
) : AllatroSdkCredentialsProvider {
    private val httpClient = OkHttpClient()
    private val preferences = context.getSharedPreferences("allatro_credentials", Context.MODE_PRIVATE)

    override fun getAccessToken(): String? = preferences.getString(ACCESS_TOKEN, null)

    fun performAuth(code: String): Completable = requestTokens("authorization_code", "code", code)

    /**
     * Deferred, so the refresh token is read when the Completable is subscribed, not when it is
     * built; with none stored, it fails at once without a request.
     */
    override fun refreshToken(): Completable = Completable.defer {
        val refreshToken = preferences.getString(REFRESH_TOKEN, null)
            ?: return@defer Completable.error(IllegalStateException("Not signed in"))
        requestTokens("refresh_token", "refresh_token", refreshToken)
    }

    /**
     * fromAction runs the request on the subscriber's thread and blocks it; no scheduler is chosen
     * here.
     */
    private fun requestTokens(grantType: String, name: String, value: String): Completable = Completable.fromAction {
        val body = FormBody.Builder()
            .add("grant_type", grantType)
            .add(name, value)
            .add("client_id", oAuthClientId)
            .build()
        httpClient.newCall(Request.Builder().url("$kcsBaseUrl/oauth/token").post(body).build()).execute().use { response ->
            check(response.isSuccessful) { "Token request failed: ${response.code}" }
            // A body lacking access_token or refresh_token throws before apply, so neither token
            // is stored and the Completable fails.
            val tokens = JsonParser.parseString(requireNotNull(response.body).string()).asJsonObject
            // apply updates the in-memory values at once, so getAccessToken sees the new token
            // before the disk write ends.
            preferences.edit()
                .putString(ACCESS_TOKEN, tokens.get("access_token").asString)
                .putString(REFRESH_TOKEN, tokens.get("refresh_token").asString)
                .apply()
        }
    }

    companion object {
        private const val ACCESS_TOKEN = "access_token"
        private const val REFRESH_TOKEN = "refresh_token"
    }
}
