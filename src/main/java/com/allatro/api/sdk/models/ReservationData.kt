/*
 * Gson models of a reservation resource and of the two answers that carry reservations.
 * Attributes, meta and relationships follow the JSON:API split: data about the stay, what the
 * guest may do now, and identifiers of the affiliate and locations. Related resources are not
 * nested. They arrive in included as untyped JsonObjects, left to the reader to match by type and
 * id.
 */
package com.allatro.api.sdk.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import org.threeten.bp.Instant

/**
 * One reservation resource of the JSON:API reservations service.
 */
data class ReservationData(
    @SerializedName("id")
    val id: String,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("attributes")
    val attributes: ReservationAttributes? = null,

    @SerializedName("meta")
    val meta: ReservationMeta? = null,

    @SerializedName("relationships")
    val relationships: ReservationRelationships? = null
)

/**
 * Every attribute is nullable, so a reservation with only an id still deserializes; state is null
 * for a value that ReservationState does not list.
 */
data class ReservationAttributes(
    @SerializedName("state")
    val state: ReservationState? = null,

    @SerializedName("external_id")
    val externalId: String? = null,

    @SerializedName("confirmation_id")
    val confirmationId: String? = null,

    @SerializedName("checkin_date")
    val checkinDate: Instant? = null,

    @SerializedName("checkout_date")
    val checkoutDate: Instant? = null,

    @SerializedName("first_name")
    val firstName: String? = null,

    @SerializedName("middle_name")
    val middleName: String? = null,

    @SerializedName("last_name")
    val lastName: String? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName("is_id_verified")
    val isIdVerified: Boolean? = null,

    @SerializedName("identity_verification_passed_timestamp")
    val identityVerificationPassedTimestamp: String? = null,

    /**
     * Flags set by the property system, such as cc_on_file.
     */
    @SerializedName("meta_fields")
    val metaFields: Map<String, Boolean>? = null
)

/**
 * Flags the server computes about the reservation's current standing, such as whether check-in or
 * check-out may be started, plus the URLs of its folio and detail pages.
 */
data class ReservationMeta(
    @SerializedName("can_check_in")
    val canCheckIn: Boolean? = null,

    @SerializedName("can_check_out")
    val canCheckOut: Boolean? = null,

    @SerializedName("folio_details_url")
    val folioDetailsUrl: String? = null,

    @SerializedName("reservation_details_url")
    val reservationDetailsUrl: String? = null,

    @SerializedName("is_due_in")
    val isDueIn: Boolean? = null,

    @SerializedName("is_due_out")
    val isDueOut: Boolean? = null,

    @SerializedName("is_assigned")
    val isAssigned: Boolean? = null
)

/**
 * affiliate is a single identifier and locations a list of them; the resources themselves are in
 * the response's included list.
 */
data class ReservationRelationships(
    @SerializedName("affiliate")
    val affiliate: Relationship? = null,

    @SerializedName("locations")
    val locations: RelationshipList? = null
)

/**
 * A single reservation with the resources named by `include`.
 */
data class ReservationResponse(
    @SerializedName("data")
    val data: ReservationData,

    @SerializedName("included")
    val included: List<JsonObject>? = null
)

/**
 * A list of reservations with the resources named by `include`.
 */
data class ReservationListResponse(
    @SerializedName("data")
    val data: List<ReservationData>,

    @SerializedName("included")
    val included: List<JsonObject>? = null
)
