/*
 * Each call returns an RxJava type matching its result: Single for one value, Completable when
 * only success or failure matters, and Maybe for getFolioUrl, which may finish with no URL.
 * Check-in and check-out do not return their outcome directly; they start a server task and hand
 * back TaskDetails, whose progress getTaskStatus fetches by task id.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.sdk.models.AcuantVerificationResponse
import com.allatro.api.sdk.models.CheckInAttachment
import com.allatro.api.sdk.models.TaskDetails
import com.allatro.api.sdk.models.TwilioVerificationChannel
import com.allatro.api.sdk.models.TwilioVerificationLocale
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroIdVerificationDataResponse
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.LoyaltyReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ReservationImportResult
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import java.io.File

/**
 * The SDK's client of the mobile-key back end.
 */
internal interface KcsBaseClient {
    /**
     * One reservation comes back as the internal AllatroReservation, while the list uses the
     * public AllatroReservationWithDetails model.
     */
    fun getReservation(reservationId: String): Single<AllatroReservation>

    fun getReservations(): Single<List<AllatroReservationWithDetails>>

    fun importReservation(confirmationNumber: String, lastName: String): Single<ReservationImportResult>

    fun importReservationByLoyaltyNumber(loyaltyNumber: String, lastName: String): Single<LoyaltyReservationImportResult>

    fun getCurrentLoggedInUser(): Single<AllatroUser>

    /**
     * An app install ties a user id, an FCM token and the application id together;
     * updateAppInstall takes the current install and a new FCM token.
     */
    fun createAppInstall(userId: String, fcmToken: String, applicationId: String): Single<AllatroAppInstall>

    fun updateAppInstall(currentAppInstall: AllatroAppInstall, newFcmToken: String): Single<AllatroAppInstall>

    fun getAppInstall(appInstall: AllatroAppInstall): Single<AllatroAppInstall>

    /**
     * Key creation yields AllatroKeyCreationInfo; activateKey then takes the reservation id with a
     * key id, and getActiveKeyIds lists key ids per app install.
     */
    fun createKey(reservationId: String, locationId: String, appInstall: AllatroAppInstall): Single<AllatroKeyCreationInfo>

    fun activateKey(reservationId: String, keyId: String): Completable

    fun getActiveKeyIds(reservationId: String, appInstall: AllatroAppInstall): Single<List<String>>

    fun deleteAppInstall(appInstall: AllatroAppInstall): Completable

    fun getFolioUrl(reservationId: String): Maybe<String>

    /**
     * The ID document and selfie are optional attachments; the payment-token variant also takes
     * card details, where only firstSixDigits may be null.
     */
    fun startMobileCheckIn(
        reservationId: String,
        idDocument: CheckInAttachment?,
        selfieFile: CheckInAttachment?
    ): Single<TaskDetails>

    fun startMobileCheckInWithPaymentToken(
        reservationId: String,
        paymentToken: String,
        paymentCardType: String,
        firstSixDigits: String?,
        lastFourDigits: String,
        expirationMonth: Int,
        expirationYear: Int,
        idDocument: CheckInAttachment?,
        selfieFile: CheckInAttachment?
    ): Single<TaskDetails>

    fun startMobileCheckOut(reservationId: String): Single<TaskDetails>

    fun getTaskStatus(taskId: String): Single<TaskDetails>

    fun matchSelfieWithDocument(reservationId: String, selfie: File): Single<AcuantVerificationResponse>

    /**
     * Phone import takes two calls: verifyPhoneNumber with a channel and locale, then
     * importReservationByPhoneNumber with the verificationCode and last name.
     */
    fun verifyPhoneNumber(phone: String, channel: TwilioVerificationChannel, locale: TwilioVerificationLocale): Completable

    fun importReservationByPhoneNumber(phone: String, verificationCode: String, lastName: String): Single<PhoneReservationImportResult>

    fun getIdVerificationData(reservationId: String): Single<AllatroIdVerificationDataResponse>
}
