/*
 * Implements the ID verification backend on top of the SDK obtained from the application's glue
 * object. Both checks send a match request for a reservation, then watch the SDK's match status
 * for that reservation and match type until it reaches SUCCESS or ERROR. That first terminal state
 * is mapped into a result object. Each method returns a Single, so no request is sent before
 * subscription.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.validation.impl

import android.content.Context
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.IdVerificationBackend
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.DocumentParseResult
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.Status
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.ValidationImageProcessResult
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.internal.persistence.MatchType
import io.reactivex.Single
import java.io.File

class IdVerificationBackendImpl(val context: Context) : IdVerificationBackend {

    override fun checkLastNameAcuant(reservationId: String, documentInstanceId: String): Single<DocumentParseResult> {
        val allatroSdk = IceApp.get(context.applicationContext).iceAllatroGlue.getSdk()

        // toSingleDefault turns completion of the match request into a value, so the status is
        // observed only after the request finishes; an error from the request skips observation
        // and reaches the subscriber.
        return allatroSdk.flatMap {sdk ->
            sdk.matchIdLastName(reservationId, documentInstanceId)
                .toSingleDefault(true)
                .flatMapObservable { sdk.observeMatchIdStatus(reservationId, MatchType.LAST_NAME) }
                .filter { it == TaskState.SUCCESS || it == TaskState.ERROR }
                .map {
                    DocumentParseResult(
                        reservationId, documentInstanceId, when(it) {
                            TaskState.SUCCESS -> Status.EVERYTHING_OK
                            else -> Status.LASTNAME_NOT_MATCH
                        }
                    )
                }
                .first(DocumentParseResult(reservationId, documentInstanceId, Status.INVALID_DOCUMENT))
        }
    }

    override fun matchSelfieWithDocument(
        reservationId: String,
        capturedSelfieImagePath: String
    ): Single<ValidationImageProcessResult> {
        val allatroSdk = IceApp.get(context.applicationContext).iceAllatroGlue.getSdk()
        return allatroSdk.flatMap { sdk ->
            sdk.matchIdSelfie(
                reservationId,
                File(capturedSelfieImagePath)
            )
                .toSingleDefault(true)
                .flatMapObservable { sdk.observeMatchIdStatus(reservationId, MatchType.SELFIE) }
                .filter { it == TaskState.SUCCESS || it == TaskState.ERROR }
                .map { ValidationImageProcessResult(reservationId, capturedSelfieImagePath, it == TaskState.SUCCESS)}
                .first(ValidationImageProcessResult(reservationId, capturedSelfieImagePath, false))
        }
    }
}
