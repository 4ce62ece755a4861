/*
 * Enums for wire values. Each constant's @SerializedName is the string Gson writes and reads, so
 * the Kotlin names can differ from the JSON ones. A string that matches no constant is read by
 * Gson as null.
 */
package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * The lock vendor of a location.
 */
enum class LockType {
    @SerializedName("assa_abloy_lock")
    assaAbloyLock,

    @SerializedName("dormakaba_lock")
    dormakabaLock,

    @SerializedName("salto_lock")
    saltoLock,

    @SerializedName("haefele_lock")
    haefeleLock,

    @SerializedName("miwa_lock")
    miwaLock,

    @SerializedName("onity_lock")
    onityLock,

    @SerializedName("openkey_lock")
    openkeyLock
}

enum class ReservationState {
    @SerializedName("pending")
    pending,

    @SerializedName("reserved")
    reserved,

    @SerializedName("pre_checked_in")
    preCheckedIn,

    @SerializedName("checked_in")
    checkedIn,

    @SerializedName("checked_out")
    checkedOut,

    @SerializedName("archived")
    archived,

    @SerializedName("canceled")
    canceled
}

/**
 * Pending and active keys count as usable; a revoked key does not.
 */
enum class KeyStatus {
    @SerializedName("pending")
    pending,

    @SerializedName("active")
    active,

    @SerializedName("revoked")
    revoked
}

enum class IdVerificationProvider {
    /**
     * The JSON value contains hyphens, which a Kotlin constant name cannot, so the constant
     * carries a spelled-out name.
     */
    @SerializedName("simple-id-capture")
    simpleMinusIdMinusCapture,

    @SerializedName("incode")
    incode
}

enum class AppInstallPlatform {
    @SerializedName("android")
    android
}

enum class PushMessagePlatform {
    @SerializedName("gcm")
    GCM
}

/**
 * AllatroMobileSdk.verifyPhoneNumber sends call for its CALL channel and sms for any other
 * channel.
 */
enum class TwilioVerificationChannel {
    @SerializedName("sms")
    sms,

    @SerializedName("call")
    call
}

/**
 * Chosen by matching a locale's language code to the constant name; any other language falls back
 * to en.
 */
enum class TwilioVerificationLocale {
    @SerializedName("en")
    en,

    @SerializedName("de")
    de,

    @SerializedName("es")
    es,

    @SerializedName("fr")
    fr
}
