/*
 * Models of the key calls, in the JSON:API data envelope. KeyCreate is what createNewKey sends,
 * and KeyData is what both the single-key and the key-list answers hold.
 */
package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * locations and reservation are resource identifiers (type and id), not full resources.
 */
data class KeyCreate(
    @SerializedName("app_installation_id")
    val appInstallationId: String,

    @SerializedName("locations")
    val locations: List<Entity>,

    @SerializedName("reservation")
    val reservation: Entity
)

data class CreateKeyData(
    @SerializedName("type")
    val type: String,

    @SerializedName("attributes")
    val attributes: KeyCreate
)

data class CreateNewKeyRequest(
    @SerializedName("data")
    val data: CreateKeyData
)

/**
 * Both fields may be absent; a status Gson cannot map is null.
 */
data class KeyAttributes(
    @SerializedName("status")
    val status: KeyStatus? = null,

    @SerializedName("key_retrieval_url")
    val keyRetrievalUrl: String? = null
)

data class KeyData(
    @SerializedName("id")
    val id: String,

    @SerializedName("attributes")
    val attributes: KeyAttributes
)

data class KeyResponse(
    @SerializedName("data")
    val data: KeyData
)

data class KeyList(
    @SerializedName("data")
    val data: List<KeyData>
)
