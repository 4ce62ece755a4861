/*
 * Identifies a created key and its reservation; keyRetrievalUrl may be null.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

data class AllatroKeyCreationInfo(
    val keyId: String,
    val reservationId: String,
    val keyRetrievalUrl: String?
)
