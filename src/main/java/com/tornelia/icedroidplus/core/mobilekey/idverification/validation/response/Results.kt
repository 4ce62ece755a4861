/*
 * Responses of the two ID checks; verification passes only when status is EVERYTHING_OK and
 * isMatch is true.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response

enum class Status {
    EVERYTHING_OK,
    LASTNAME_NOT_MATCH,
    INVALID_DOCUMENT
}

data class DocumentParseResult(
    val reservationId: String,
    val documentInstanceId: String,
    val status: Status
)

data class ValidationImageProcessResult(
    val reservationId: String,
    val imagePath: String,
    val isMatch: Boolean
)
