package com.allatro.mobilesdk.digitalkey.internal.api.models

/**
 * This device's registration with the back end, under the signed-in user.
 */
data class AllatroAppInstall(
    val userId: String,
    val appInstallId: String
)
