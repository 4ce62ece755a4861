/*
 * Holds one ad's texts, image and link. fromJson parses it from JSON, it travels between screens
 * as a Parcelable, and the companion's advertisings list keeps the ads loaded for the guest.
 */
package com.tornelia.icedroidplus.core.domain

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * An ad of the hotel's services, as the idle screen shows it.
 */
class AdvertisingInfo(
    val advertisingId: String?,
    val advertisingName: String?,
    val title: String?,
    val subtitle: String?,
    val fullImage: String?,
    val linkUrl: String?,
    val ctaText: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the seven fields in the order the Parcel constructor reads them back; changing
        // one side alone shifts every later field.
        listOf(advertisingId, advertisingName, title, subtitle, fullImage, linkUrl, ctaText).forEach { dest.writeString(it) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AdvertisingInfo> {
        /** The ads last loaded for the guest. */
        @JvmStatic
        var advertisings: List<AdvertisingInfo> = listOf()

        override fun createFromParcel(parcel: Parcel) = AdvertisingInfo(parcel)

        override fun newArray(size: Int): Array<AdvertisingInfo?> = arrayOfNulls(size)

        /**
         * optString turns a missing key into an empty string and a JSON null into the text "null",
         * so parsed fields are never null.
         */
        fun fromJson(json: JSONObject) = AdvertisingInfo(
            json.optString("advertisingId"), json.optString("advertisingName"), json.optString("title"),
            json.optString("subtitle"), json.optString("fullImage"), json.optString("linkUrl"), json.optString("ctaText")
        )
    }
}
