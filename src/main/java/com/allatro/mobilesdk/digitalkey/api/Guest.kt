/*
 * A reservation's guest; every name part and email may be null.
 */
package com.allatro.mobilesdk.digitalkey.api

data class Guest(
    val firstName: String?,
    val middleName: String?,
    val lastName: String?,
    val email: String?
)
