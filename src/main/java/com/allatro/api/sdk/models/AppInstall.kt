/*
 * Request and response bodies of the app-install calls, in the JSON:API envelope the back end
 * expects: a data object carrying type, optionally id, and attributes. Create and update use
 * separate attribute classes, since an update sends only the push token and the
 * use_nordic_services flag.
 */
package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * The attributes of a new app install: this device, registered for push messages and keys.
 */
data class AppInstall(
    @SerializedName("platform")
    val platform: AppInstallPlatform,

    @SerializedName("application_id")
    val applicationId: String,

    @SerializedName("push_message_platform")
    val pushMessagePlatform: PushMessagePlatform,

    @SerializedName("push_message_token")
    val pushMessageToken: String,

    @SerializedName("certificate_signing_request")
    val certificateSigningRequest: String,

    @SerializedName("use_nordic_services")
    val useNordicServices: Boolean
)

/**
 * type names the resource kind of the envelope; attributes holds the device registration.
 */
data class AppInstallRequestData(
    @SerializedName("type")
    val type: String,

    @SerializedName("attributes")
    val attributes: AppInstall
)

data class CreateAppInstallRequest(
    @SerializedName("data")
    val data: AppInstallRequestData
)

data class AppInstallUpdate(
    @SerializedName("push_message_token")
    val pushMessageToken: String,

    @SerializedName("use_nordic_services")
    val useNordicServices: Boolean
)

/**
 * Unlike the create envelope, the update envelope carries the install id beside its type.
 */
data class AppInstallUpdateData(
    @SerializedName("type")
    val type: String,

    @SerializedName("id")
    val id: String,

    @SerializedName("attributes")
    val attributes: AppInstallUpdate
)

data class AppInstallUpdateRequest(
    @SerializedName("data")
    val data: AppInstallUpdateData
)

/**
 * The server's answer for an app install; only its id is read.
 */
data class AppInstallResponse(
    @SerializedName("data")
    val data: AppInstallData
)

data class AppInstallData(
    @SerializedName("id")
    val id: String
)

/**
 * AllatroMobileSdk.getDormakabaToken passes on only this token.
 */
data class DormakabaTokenResponse(
    @SerializedName("token")
    val token: String
)
