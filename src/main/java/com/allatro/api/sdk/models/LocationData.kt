/*
 * Gson models of location and location-type resources as the JSON:API service sends them. A
 * location points to its type through the location_type relationship, whose Entity carries the
 * type's id.
 */
package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * A location (room or door) resource; the geofence is its coordinates and radius.
 */
data class LocationData(
    @SerializedName("id")
    val id: String,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("attributes")
    val attributes: LocationAttributes? = null,

    @SerializedName("relationships")
    val relationships: LocationRelationships? = null
)

/**
 * Every field is nullable, so latitude, longitude and radiusM may each be absent independently of
 * the others.
 */
data class LocationAttributes(
    @SerializedName("name")
    val name: String? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("floor_number")
    val floorNumber: Int? = null,

    @SerializedName("lock_type")
    val lockType: LockType? = null,

    @SerializedName("latitude")
    val latitude: Double? = null,

    @SerializedName("longitude")
    val longitude: Double? = null,

    @SerializedName("radius_m")
    val radiusM: Float? = null
)

/**
 * Holds only an identifier; the LocationTypeData itself has to be found among the response's
 * included resources by that type and id.
 */
data class LocationRelationships(
    @SerializedName("location_type")
    val locationType: Relationship? = null
)

/**
 * A location type resource, whose description stands in for a location without one.
 */
data class LocationTypeData(
    @SerializedName("id")
    val id: String,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("attributes")
    val attributes: LocationTypeAttributes? = null
)

data class LocationTypeAttributes(
    @SerializedName("name")
    val name: String? = null,

    @SerializedName("description")
    val description: String? = null
)
