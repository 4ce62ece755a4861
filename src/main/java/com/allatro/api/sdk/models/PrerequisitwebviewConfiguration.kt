/*
 * Holds the prerequisite page settings, read from JSON by Gson and passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must keep the same field
 * order (url, failUrl, successUrl, enabled), or the values land in the wrong fields.
 */
package com.allatro.api.sdk.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A web page the guest must pass through before check-in, and the URLs that end it.
 */
class PrerequisitwebviewConfiguration() : Parcelable {
    @SerializedName("url")
    var url: String? = null

    @SerializedName("fail_url")
    var failUrl: String? = null

    @SerializedName("success_url")
    var successUrl: String? = null

    @SerializedName("enabled")
    var enabled: Boolean? = null

    constructor(source: Parcel) : this() {
        url = source.readString()
        failUrl = source.readString()
        successUrl = source.readString()
        // enabled goes through writeValue and readValue, which keep a null Boolean; a plain
        // boolean write could not.
        enabled = source.readValue(javaClass.classLoader) as Boolean?
    }

    override fun toString(): String =
        "PrerequisitwebviewConfiguration: {url=\"$url\", failUrl=\"$failUrl\", " +
            "successUrl=\"$successUrl\", enabled=\"$enabled\"}"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(failUrl)
        dest.writeString(successUrl)
        dest.writeValue(enabled)
    }

    override fun describeContents(): Int = 0

    /**
     * Android looks up the static CREATOR field, which the companion named CREATOR provides.
     */
    companion object CREATOR : Parcelable.Creator<PrerequisitwebviewConfiguration> {
        override fun createFromParcel(parcel: Parcel): PrerequisitwebviewConfiguration =
            PrerequisitwebviewConfiguration(parcel)

        override fun newArray(size: Int): Array<PrerequisitwebviewConfiguration?> = arrayOfNulls(size)
    }
}
