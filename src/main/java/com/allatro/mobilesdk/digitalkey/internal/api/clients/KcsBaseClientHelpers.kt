/*
 * Helpers for the back-end client. They wrap a blocking Retrofit call as a Single, retry once
 * after a token refresh on 401, and normalize reservation ids. They also pick typed resources out
 * of an included list and build the import and check-in calls. The *Request builders return
 * lambdas that make their call only when invoked. A () -> T lambda fits safeSingleFromRunnable,
 * whose Single runs it on subscription, and handleOutdatedToken can be chained onto that Single.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.allatro.api.sdk.models.AffiliateData
import com.allatro.api.sdk.models.AsyncCheckInRequest
import com.allatro.api.sdk.models.CheckInAttachment
import com.allatro.api.sdk.models.LocationData
import com.allatro.api.sdk.models.LocationTypeData
import com.allatro.api.sdk.models.LoyaltyReservationImportRequest
import com.allatro.api.sdk.models.PhoneImportRequest
import com.allatro.api.sdk.models.ReservationData
import com.allatro.api.sdk.models.ReservationImportRequest
import com.allatro.api.sdk.models.ReservationListResponse
import com.allatro.api.sdk.models.TaskDetails
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.internal.api.KcsGson
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.LoyaltyReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ReservationImportResult
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit.RetrofitError

/**
 * Compared with RetrofitError.response?.status; a missing response matches neither code.
 */
private const val HTTP_UNAUTHORIZED = 401
private const val HTTP_NOT_FOUND = 404

/**
 * Runs a blocking API call when subscribed; a failure is logged and becomes the Single's error,
 * unless the subscriber has gone (its request interrupted), when logging it is all.
 */
internal fun <T> safeSingleFromRunnable(logger: Logger, runnable: () -> T): Single<T> {
    return Single.create { emitter ->
        try {
            // A null result makes !! throw inside the try, so it too is logged and becomes the
            // error.
            emitter.onSuccess(runnable()!!)
        } catch (error: Exception) {
            logger.error("Back-end request failed", error)
            emitter.tryOnError(error)
        }
    }
}

/**
 * On HTTP 401 the access token is refreshed and the request made once more; a second failure is
 * passed on.
 */
internal fun <T> Single<T>.handleOutdatedToken(
    logger: Logger,
    credentialsProvider: AllatroSdkCredentialsProvider
): Single<T> {
    val request = this
    // request is the source without this handler. The call made after the refresh is therefore not
    // caught again, and a second 401 reaches the subscriber; a failing refresh ends the chain with
    // its own error.
    return onErrorResumeNext { error: Throwable ->
        if (error is RetrofitError && error.response?.status == HTTP_UNAUTHORIZED) {
            logger.info("Access token is outdated - refreshing it")
            credentialsProvider.refreshToken().andThen(request)
        } else {
            Single.error(error)
        }
    }
}

/**
 * dormakaba keys carry the reservation number in upper-case letters and digits only, so the
 * external id is brought to that form.
 */
internal fun normalizeReservationExternalId(externalId: String, logger: Logger): String {
    // Example: "ab-12 3" keeps a, b, 1, 2 and 3 and becomes "AB123". An id already in that form
    // comes back unchanged and is not logged.
    val normalized = externalId.filter { it.isLetterOrDigit() }.uppercase()
    if (normalized != externalId) {
        logger.info("Reservation external id '$externalId' normalized to '$normalized'")
    }
    return normalized
}

internal fun getLocationData(included: List<JsonObject>?): List<LocationData> =
    included.ofType("location", LocationData::class.java)

internal fun getLocationTypes(included: List<JsonObject>?): List<LocationTypeData> =
    included.ofType("location_type", LocationTypeData::class.java)

internal fun getAffiliateData(included: List<JsonObject>?): List<AffiliateData> =
    included.ofType("affiliate", AffiliateData::class.java)

/**
 * A null list gives an empty result. An object is kept only if its type member is a JSON primitive
 * equal to the requested string, so a missing or object-valued type is skipped rather than
 * failing; each kept object is parsed whole with the shared Gson.
 */
private fun <T> List<JsonObject>?.ofType(type: String, resourceClass: Class<T>): List<T> =
    orEmpty()
        .filter { it.get("type")?.takeIf { value -> value.isJsonPrimitive }?.asString == type }
        .map { KcsGson.gson.fromJson(it, resourceClass) }

/**
 * Nothing is sent until the lambda runs; both a 404 and an empty data list become
 * ReservationNotFound.
 */
internal fun KcsBaseClientImpl.importReservationRequest(
    confirmationNumber: String,
    lastName: String
): () -> ReservationImportResult = {
    val ids = importedIds { kcsbaseApi.importReservation(ReservationImportRequest(confirmationNumber, lastName)) }
    if (ids.isEmpty()) ReservationImportResult.ReservationNotFound else ReservationImportResult.Success(ids)
}

internal fun KcsBaseClientImpl.importReservationByLoyaltyNumberRequest(
    loyaltyNumber: String,
    lastName: String
): () -> LoyaltyReservationImportResult = {
    val ids = importedIds {
        kcsbaseApi.importReservationByLoyaltyNumber(LoyaltyReservationImportRequest(loyaltyNumber, lastName))
    }
    if (ids.isEmpty()) LoyaltyReservationImportResult.ReservationNotFound else LoyaltyReservationImportResult.Success(ids)
}

/**
 * The ids of the imported reservations; HTTP 404 means none matched.
 */
private fun importedIds(request: () -> ReservationListResponse): List<String> {
    return try {
        request().data.map { it.id }
    } catch (error: RetrofitError) {
        // Any other status, and any non-Retrofit exception, goes on to the caller's error path.
        if (error.response?.status == HTTP_NOT_FOUND) emptyList() else throw error
    }
}

/**
 * There is no 404 mapping here, so every failure of this import reaches the caller.
 */
internal fun KcsBaseClientImpl.importReservationByPhoneNumberRequest(
    phone: String,
    verificationCode: String,
    lastName: String
): () -> List<ReservationData> = {
    kcsbaseApi.importReservationByPhoneNumber(PhoneImportRequest(phone, verificationCode, lastName)).data
}

/**
 * Either attachment may be null and is sent as given; the back end's answer is returned as
 * TaskDetails.
 */
internal fun KcsBaseClientImpl.startMobileCheckInRequest(
    idDocument: CheckInAttachment?,
    selfieFile: CheckInAttachment?,
    reservationId: String
): () -> TaskDetails = {
    kcsbaseApi.checkinReservationByGuestAsynchronously(reservationId, AsyncCheckInRequest(idDocument, selfieFile))
}
