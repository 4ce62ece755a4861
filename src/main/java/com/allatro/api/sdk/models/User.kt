/*
 * Gson models of the me answer: data holds the user's id and its name and email attributes.
 */
package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

data class UserAttributes(
    @SerializedName("first_name")
    val firstName: String? = null,

    @SerializedName("last_name")
    val lastName: String? = null,

    @SerializedName("email")
    val email: String? = null
)

/**
 * id is the userId that the app-install calls put in their path.
 */
data class UserData(
    @SerializedName("id")
    val id: String,

    @SerializedName("attributes")
    val attributes: UserAttributes
)

/**
 * The signed-in user (`me`).
 */
data class UserResponse(
    @SerializedName("data")
    val data: UserData
)
