/*
 * Converts guest service status between wire strings and constants; Gson uses the annotations,
 * while encode and decode handle loosely typed values.
 */
package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

enum class GuestServiceStatus(val value: String) {
    @SerializedName("not_specified")
    notSpecified("not_specified"),

    @SerializedName("do_not_disturb")
    doNotDisturb("do_not_disturb"),

    @SerializedName("make_up_room")
    makeUpRoom("make_up_room");

    override fun toString() = value

    companion object {
        fun encode(data: Any?) = (data as? GuestServiceStatus)?.toString()
        fun decode(data: Any?): GuestServiceStatus? {
            data ?: return null
            val value = data.toString().lowercase()
            for (field in enumValues<GuestServiceStatus>()) {
                // Accepts the constant itself or any casing of its string, so "DO_NOT_DISTURB"
                // yields doNotDisturb; unmatched input returns null.
                if (data == field || value == field.toString().lowercase()) return field
            }
            return null
        }
    }
}
