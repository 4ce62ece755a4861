package com.tornelia.icedroidplus.core.model

/**
 * The back end's answer to a deep-link sign-in: an OAuth code and the invitation's reservation.
 */
data class DeepLinkData(
    val code: String,
    val reservation_id: String
)
