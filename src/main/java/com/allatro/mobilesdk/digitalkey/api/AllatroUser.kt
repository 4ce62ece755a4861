/*
 * The logged-in user; only id is sure to be present.
 */
package com.allatro.mobilesdk.digitalkey.api

data class AllatroUser(
    val id: String,
    val firstName: String?,
    val lastName: String?,
    val email: String?
)
