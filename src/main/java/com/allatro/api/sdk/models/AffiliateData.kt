/*
 * Gson models of an affiliate resource. The @SerializedName keys map the JSON:API fields to
 * properties, and a key absent from the JSON leaves its property null. The id is what a
 * reservation's affiliate relationship refers to.
 */
package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * An affiliate (hotel) resource with its settings.
 */
data class AffiliateData(
    @SerializedName("id")
    val id: String,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("attributes")
    val attributes: AffiliateAttributes? = null
)

/**
 * Every attribute is optional; the address is kept in separate parts, and the configuration
 * objects are nested as their own models.
 */
data class AffiliateAttributes(
    @SerializedName("name")
    val name: String? = null,

    @SerializedName("phone")
    val phone: String? = null,

    @SerializedName("postal_code")
    val postalCode: String? = null,

    @SerializedName("province")
    val province: String? = null,

    @SerializedName("city")
    val city: String? = null,

    @SerializedName("address1")
    val address1: String? = null,

    @SerializedName("address2")
    val address2: String? = null,

    @SerializedName("country")
    val country: String? = null,

    @SerializedName("timezone")
    val timezone: String? = null,

    @SerializedName("config")
    val config: AffiliateConfiguration? = null,

    @SerializedName("id_verification_config")
    val idVerificationConfig: IdVerificationConfiguration? = null
)
