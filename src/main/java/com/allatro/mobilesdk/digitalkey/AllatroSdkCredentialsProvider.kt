package com.allatro.mobilesdk.digitalkey

import io.reactivex.Completable

/**
 * The signed-in user's credentials for the back end.
 */
interface AllatroSdkCredentialsProvider {
    /**
     * The bearer token for requests, or null before sign-in.
     */
    fun getAccessToken(): String?

    /**
     * Gets a new access token with the refresh token, after the back end refused the old one.
     */
    fun refreshToken(): Completable
}
