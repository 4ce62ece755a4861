package com.allatro.api.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * A server task (asynchronous check-in or check-out) and how far it has got.
 */
data class TaskDetails(
    @SerializedName("data")
    val data: TaskData
)

data class TaskData(
    @SerializedName("id")
    val id: String,

    @SerializedName("attributes")
    val attributes: TaskAttributes? = null
)

data class TaskAttributes(
    /**
     * pending, in_progress, success or error
     */
    @SerializedName("status")
    val status: String? = null
)
