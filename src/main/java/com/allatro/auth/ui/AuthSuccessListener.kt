package com.allatro.auth.ui

interface AuthSuccessListener {
    /** The sign-in page redirected back with an authorization code. */
    fun onAuthSuccess(authCode: String)

    /** The registration page redirected back: the account exists now. */
    fun onRegistrationSuccess()
}
