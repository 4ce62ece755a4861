package com.tornelia.icedroidplus.core.mobilekey.idverification.validation

import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.DocumentParseResult
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.ValidationImageProcessResult
import io.reactivex.Single

/**
 * The checks of a captured ID: the guest's last name on the document, and the selfie against it.
 */
interface IdVerificationBackend {
    fun checkLastNameAcuant(reservationId: String, documentInstanceId: String): Single<DocumentParseResult>

    fun matchSelfieWithDocument(reservationId: String, capturedSelfieImagePath: String): Single<ValidationImageProcessResult>
}
