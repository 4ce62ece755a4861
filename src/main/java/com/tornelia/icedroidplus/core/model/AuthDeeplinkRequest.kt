package com.tornelia.icedroidplus.core.model

import com.tornelia.icedroidplus.core.global.utility.JSONBuilder

/**
 * The deep link's invitation, exchanged at the back end for a sign-in.
 */
data class AuthDeeplinkRequest(
    val invite_code: String,
    val token: String,
    val client_id: String
) {
    fun toBuilder(): JSONBuilder = JSONBuilder()
        .addField("invite_code", invite_code)
        .addField("token", token)
        .addField("client_id", client_id)
}
