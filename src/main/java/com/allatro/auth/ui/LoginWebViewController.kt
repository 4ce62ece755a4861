package com.allatro.auth.ui

import android.net.Uri
import com.allatro.android.logger.Logger
import com.allatro.auth.AllatroBaseCredentialsProvider

/**
 * Runs the OAuth sign-in in a web view: opens the back end's authorize page for the app's client
 * id, and catches the redirect back to REDIRECT_URI, which carries a code after a sign-in or
 * registered=true after a registration.
 */
class LoginWebViewController(
    private val loginWebView: LoginWebView,
    private val credentialsProvider: AllatroBaseCredentialsProvider,
    private val authSuccessListener: AuthSuccessListener,
    private val logger: Logger
) {
    val authorizeUrl: String
        get() = Uri.parse("${credentialsProvider.kcsBaseUrl}/oauth/authorize").buildUpon()
            .appendQueryParameter("client_id", credentialsProvider.oAuthClientId)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .build()
            .toString()

    fun start() = loginWebView.loadUrl(authorizeUrl)

    /**
     * True when the URL is the redirect back to the app, which the web view must not load.
     */
    fun onUrlLoading(url: Uri): Boolean {
        if (!url.toString().startsWith(REDIRECT_URI)) return false
        val code = url.getQueryParameter("code")
        when {
            code != null -> authSuccessListener.onAuthSuccess(code)
            url.getQueryParameter("registered") == "true" -> authSuccessListener.onRegistrationSuccess()
            else -> logger.error("Sign-in ended without a code: $url")
        }
        return true
    }

    companion object {
        const val REDIRECT_URI = "icedroid://auth"
    }
}
