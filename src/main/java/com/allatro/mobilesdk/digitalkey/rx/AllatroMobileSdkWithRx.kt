package com.allatro.mobilesdk.digitalkey.rx

import android.net.Uri
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.internal.persistence.MatchType
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.util.Locale

/**
 * The mobile-key SDK as the app uses it: the signed-in guest's reservations, their keys,
 * check-in and check-out, reservation import and ID checks.
 */
interface AllatroMobileSdkWithRx {
    val activeReservationsList: Single<List<AllatroReservationWithDetails>>

    fun getReservationById(reservationId: String): Single<AllatroReservationWithDetails>

    /**
     * Asks the back end which keys of the reservation this device holds.
     */
    fun synchronizeKeyStatus(reservationId: String): Completable

    fun hasDigitalKey(reservationId: String): Observable<Boolean>

    /**
     * Creates the reservation's key on this device when there is none yet.
     */
    fun getDigitalKey(reservationId: String): Single<DigitalKeyWithRx>

    fun startMobileCheckIn(
        reservationId: String,
        attachments: CheckInRequestAttachmentsMap,
        paymentTypeInformation: PaymentTypeInformation? = null
    ): Completable

    fun startMobileCheckOut(reservationId: String): Completable

    /**
     * The current state of the reservation's check-in first, then each change.
     */
    fun observeMobileCheckInState(reservationId: String): Observable<TaskState>

    fun observeMobileCheckOutState(reservationId: String): Observable<TaskState>

    /**
     * Asks the hotel to have the room ready by checkInWindow (epoch milliseconds).
     */
    fun requestExpeditedCheckIn(reservationId: String, notes: String, checkInWindow: Long): Single<Unit>

    /**
     * Sends a verification code to the phone.
     */
    fun verifyPhoneNumber(phoneNumber: String, channel: PhoneValidationChannel, locale: Locale): Completable

    /**
     * Imports the phone's reservations; confirmationNumber is the code that was sent to it.
     */
    fun tryToImportReservationByPhoneNumber(
        phoneNumber: String,
        confirmationNumber: String,
        lastName: String
    ): Single<PhoneReservationImportResult>

    fun importReservation(confirmationNumber: String, lastName: String): Single<ReservationImportResult>

    fun fetchPaymentToken(reservationId: String): Single<PaymentToken>

    fun matchIdLastName(reservationId: String, documentInstanceId: String): Completable

    fun matchIdSelfie(reservationId: String, selfie: File): Completable

    fun observeMatchIdStatus(reservationId: String, matchType: MatchType): Observable<TaskState>

    data class PaymentToken(val token: String, val publicKey: String, val environment: String)

    sealed class ReservationImportResult {
        data class Success(val reservationIds: List<String>) : ReservationImportResult()
        object ReservationNotFound : ReservationImportResult()
    }

    sealed class LoyaltyReservationImportResult {
        data class Success(val reservationIds: List<String>) : LoyaltyReservationImportResult()
        object ReservationNotFound : LoyaltyReservationImportResult()
    }

    sealed class PhoneReservationImportResult {
        data class Success(val reservationsWithDetails: List<AllatroReservationWithDetails>) :
            PhoneReservationImportResult()

        /**
         * The phone, code or last name was refused.
         */
        object IllegalArguments : PhoneReservationImportResult()
    }

    /**
     * A captured file to send with the check-in.
     */
    data class CheckInRequestAttachment(
        val name: String,
        val location: Uri,
        val mediaType: String
    )

    data class CheckInRequestAttachmentsMap(
        val idAttachment: CheckInRequestAttachment?,
        val selfieAttachment: CheckInRequestAttachment?
    ) {
        companion object {
            val EMPTY = CheckInRequestAttachmentsMap(null, null)
        }
    }

    sealed class PaymentTypeInformation {
        /**
         * A card entered on the payment page, as its token.
         */
        data class CreditCard(
            val cardToken: String,
            val cardType: String,
            val first6Digits: String?,
            val last4Digits: String,
            val expirationMonth: Int,
            val expirationYear: Int
        ) : PaymentTypeInformation()
    }

    enum class PhoneValidationChannel {
        SMS,
        CALL
    }
}
