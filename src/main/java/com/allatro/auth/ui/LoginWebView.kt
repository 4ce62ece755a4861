package com.allatro.auth.ui

/**
 * The web view the sign-in pages are shown in.
 */
interface LoginWebView {
    fun loadUrl(url: String)
}
