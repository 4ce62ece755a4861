/*
 * Pairs an ID verification response from the external SDK models with optional parsed metadata,
 * which may be null.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

import com.allatro.api.sdk.models.IdVerificationDataResponse
import com.allatro.mobilesdk.digitalkey.internal.api.models.idverificationdata.Metadata

internal data class AllatroIdVerificationDataResponse(
    val dataResponse: IdVerificationDataResponse,
    val metaData: Metadata?
)
