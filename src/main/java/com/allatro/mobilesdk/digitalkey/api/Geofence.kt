package com.allatro.mobilesdk.digitalkey.api

import android.location.Location

/**
 * The circle around the hotel inside which a key may be created.
 */
data class Geofence(
    val lat: Double,
    val lng: Double,
    val radiusM: Float
) {
    fun asLocation(): Location = Location("geofence").apply {
        latitude = lat
        longitude = lng
    }
}
