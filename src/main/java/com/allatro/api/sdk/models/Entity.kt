package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * A JSON:API resource identifier: the type and id of a related resource.
 */
class Entity {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("type")
    var type: String? = null
}

/**
 * A to-one relationship.
 */
data class Relationship(
    @SerializedName("data")
    val data: Entity? = null
)

/**
 * A to-many relationship.
 */
data class RelationshipList(
    @SerializedName("data")
    val data: List<Entity>? = null
)
