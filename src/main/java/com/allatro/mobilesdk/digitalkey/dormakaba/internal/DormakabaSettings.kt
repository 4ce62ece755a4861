package com.allatro.mobilesdk.digitalkey.dormakaba.internal

/**
 * The LEGIC wallet this app's dormakaba keys live in, and its server.
 */
internal data class DormakabaSettings(
    val walletId: String,
    val walletUserName: String,
    val walletPassword: String,
    val serverUrl: String
)
