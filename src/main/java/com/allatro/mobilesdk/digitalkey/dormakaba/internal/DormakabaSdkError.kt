/*
 * Failure from the LEGIC SDK whose message ends with its status.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus

class DormakabaSdkError(
    message: String,
    val status: LegicMobileSdkStatus
) : Exception("$message: $status")
