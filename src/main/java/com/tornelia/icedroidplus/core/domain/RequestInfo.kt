/*
 * Holds one guest request, parsed from an order-history JSON answer by parseJson or rebuilt from a
 * Parcel so it can be passed between screens. toString gives the title that lists and the detail
 * screen show.
 */
package com.tornelia.icedroidplus.core.domain

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * A request the guest made to the hotel (room service, housekeeping...), with when it is due.
 */
class RequestInfo() : Parcelable {
    var description: String? = null
    var type: String? = null
    var status: String? = null
    var dueDate: String? = null
    var dueTime: String? = null

    /**
     * Reads the five fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        description = parcel.readString()
        type = parcel.readString()
        status = parcel.readString()
        dueDate = parcel.readString()
        dueTime = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(description, type, status, dueDate, dueTime).forEach { dest.writeString(it) }
    }

    override fun describeContents() = 0

    /**
     * Only non-null parts are joined: type "Laundry" and description "Shirts" give "Laundry:
     * Shirts", and a null type gives just "Shirts".
     */
    override fun toString() = listOfNotNull(type, description).joinToString(": ")

    companion object CREATOR : Parcelable.Creator<RequestInfo> {
        override fun createFromParcel(parcel: Parcel) = RequestInfo(parcel)

        override fun newArray(size: Int): Array<RequestInfo?> = arrayOfNulls(size)

        /** The requests of an order-history answer: {"requests": [...]}. */
        @JvmStatic
        fun parseJson(json: String): List<RequestInfo> {
            // A missing or non-array "requests" gives an empty list. An element that is not an
            // object makes getJSONObject throw, and optString gives empty strings for missing
            // fields.
            val requests = JSONObject(json).optJSONArray("requests") ?: return emptyList()
            return (0 until requests.length()).map { i ->
                val item = requests.getJSONObject(i)
                RequestInfo().apply {
                    description = item.optString("description")
                    type = item.optString("type")
                    status = item.optString("status")
                    dueDate = item.optString("dueDate")
                    dueTime = item.optString("dueTime")
                }
            }
        }
    }
}
