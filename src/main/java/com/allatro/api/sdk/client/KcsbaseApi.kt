/*
 * Declares the back end's HTTP calls for Retrofit 1, which builds the implementation. Each method
 * blocks its calling thread and returns the body converted to the declared model, or the raw
 * Response where no model is declared. Path values fill the {…} segments of the URL, and query
 * values are appended to it. AllatroMobileSdk hands this interface to KcsBaseClientImpl. It also
 * calls getDormakabaToken, requestExpeditedCheckIn and getPaymentToken itself, each wrapped into a
 * Single by its request helper.
 */
package com.allatro.api.sdk.client

import com.allatro.api.sdk.models.AcuantVerificationResponse
import com.allatro.api.sdk.models.AppInstallResponse
import com.allatro.api.sdk.models.AppInstallUpdateRequest
import com.allatro.api.sdk.models.AsyncCheckInRequest
import com.allatro.api.sdk.models.AsyncCheckoutRequest
import com.allatro.api.sdk.models.CheckInWithCCRequest
import com.allatro.api.sdk.models.CreateAppInstallRequest
import com.allatro.api.sdk.models.CreateNewKeyRequest
import com.allatro.api.sdk.models.DormakabaTokenResponse
import com.allatro.api.sdk.models.ExpeditedCheckInRequest
import com.allatro.api.sdk.models.IdVerificationDataResponse
import com.allatro.api.sdk.models.KeyList
import com.allatro.api.sdk.models.KeyResponse
import com.allatro.api.sdk.models.LoyaltyReservationImportRequest
import com.allatro.api.sdk.models.PhoneImportRequest
import com.allatro.api.sdk.models.PaymentTokenResponse
import com.allatro.api.sdk.models.PhoneImportValidationRequest
import com.allatro.api.sdk.models.ReservationImportRequest
import com.allatro.api.sdk.models.ReservationListResponse
import com.allatro.api.sdk.models.ReservationResponse
import com.allatro.api.sdk.models.TaskDetails
import com.allatro.api.sdk.models.UserResponse
import retrofit.client.Response
import retrofit.http.Body
import retrofit.http.DELETE
import retrofit.http.GET
import retrofit.http.Header
import retrofit.http.PATCH
import retrofit.http.POST
import retrofit.http.Path
import retrofit.http.Query
import java.io.File

/**
 * The mobile-key back end ("KCS"), a JSON:API reservations service under /v1. Every call is
 * synchronous; the SDK runs them off the main thread.
 */
interface KcsbaseApi {
    /**
     * include names the related resources the server should add to the response's included list;
     * the reservations themselves come back in data.
     */
    @GET("/v1/reservations")
    fun listActiveReservations(@Query("include") include: String): ReservationListResponse

    /**
     * Same include mechanism as listActiveReservations, for a single reservation id.
     */
    @GET("/v1/reservations/{reservationId}")
    fun getUserReservation(
        @Path("reservationId") reservationId: String,
        @Query("include") include: String
    ): ReservationResponse

    /**
     * The user behind the access token; its id is the userId that the app-install calls take in
     * their path.
     */
    @GET("/v1/users/me")
    fun me(): UserResponse

    /**
     * Registers this device for userId. The request nests the attributes under data with a type,
     * and the answer is read only for the new install's id.
     */
    @POST("/v1/users/{userId}/app_installs")
    fun createAppInstall(
        @Path("userId") userId: String,
        @Body request: CreateAppInstallRequest
    ): AppInstallResponse

    /**
     * Changes the push token and the use_nordic_services flag of an existing install; the install
     * id is sent both in the path and inside the body's data.
     */
    @PATCH("/v1/users/{userId}/app_installs/{appInstallId}")
    fun updateAppInstall(
        @Path("userId") userId: String,
        @Path("appInstallId") appInstallId: String,
        @Body request: AppInstallUpdateRequest
    ): AppInstallResponse

    @GET("/v1/users/{userId}/app_installs/{appInstallId}")
    fun getAppInstall(
        @Path("userId") userId: String,
        @Path("appInstallId") appInstallId: String
    ): AppInstallResponse

    /**
     * The raw Response is returned because no model is converted from the body.
     */
    @DELETE("/v1/users/{userId}/app_installs/{appInstallId}")
    fun deleteAppInstall(
        @Path("userId") userId: String,
        @Path("appInstallId") appInstallId: String
    ): Response

    /**
     * The request names the app install, the locations and the reservation the key is for; the
     * KeyResponse carries the new key's id and status.
     */
    @POST("/v1/reservations/{reservationId}/keys")
    fun createNewKey(
        @Path("reservationId") reservationId: String,
        @Body request: CreateNewKeyRequest
    ): KeyResponse

    /**
     * Activates a key that createNewKey made for the same reservation; no model is read from the
     * answer.
     */
    @POST("/v1/reservations/{reservationId}/keys/{keyId}/activate")
    fun activateKey(
        @Path("reservationId") reservationId: String,
        @Path("keyId") keyId: String,
        @Body body: String
    ): Response

    /**
     * Null and empty filters are left out of the query.
     */
    @GET("/v1/reservations/{reservationId}/keys")
    fun listUserKeys(
        @Path("reservationId") reservationId: String,
        @Query("app_install_id") appInstallId: String,
        @Query("status") status: String?,
        @Query("include") include: String
    ): KeyList

    /**
     * Each of the three *_async calls only starts a server task and returns its id in TaskDetails;
     * the outcome is learned by polling getTaskStatus with that id.
     */
    @POST("/v1/reservations/{reservationId}/checkin_async")
    fun checkinReservationByGuestAsynchronously(
        @Path("reservationId") reservationId: String,
        @Body request: AsyncCheckInRequest
    ): TaskDetails

    @POST("/v1/reservations/{reservationId}/checkin_with_cc_async")
    fun checkinReservationByGuestWithCCTokenAsynchronously(
        @Path("reservationId") reservationId: String,
        @Body request: CheckInWithCCRequest
    ): TaskDetails

    @POST("/v1/reservations/{reservationId}/checkout_async")
    fun checkoutReservationByGuestAsynchronously(
        @Path("reservationId") reservationId: String,
        @Body request: AsyncCheckoutRequest
    ): TaskDetails

    @GET("/v1/tasks/{taskId}")
    fun getTaskStatus(@Path("taskId") taskId: String): TaskDetails

    /**
     * The selfie is sent as the raw body; the RestAdapter's converter turns the File into a typed
     * file of content_Type.
     */
    @POST("/v1/reservations/{authorization}/selfie_match")
    fun matchSelfieFaceWithDocument(
        @Path("authorization") authorization: String,
        @Header("Content-Type") content_Type: String,
        @Body file: File
    ): AcuantVerificationResponse

    /**
     * Import by confirmation number and last name; the answer is a reservation list in the same
     * shape as listActiveReservations.
     */
    @POST("/v1/reservations/import")
    fun importReservation(@Body request: ReservationImportRequest): ReservationListResponse

    @POST("/v1/reservations/import_by_loyalty")
    fun importReservationByLoyaltyNumber(@Body request: LoyaltyReservationImportRequest): ReservationListResponse

    /**
     * No model is read from the answer; the code sent to the phone is what
     * importReservationByPhoneNumber needs next.
     */
    @POST("/v1/reservations/import_by_phone/verification")
    fun verifyPhoneNumber(@Body request: PhoneImportValidationRequest): Response

    @POST("/v1/reservations/import_by_phone")
    fun importReservationByPhoneNumber(@Body request: PhoneImportRequest): ReservationListResponse

    @GET("/v1/reservations/{reservationId}/id_verification_data")
    fun getIdVerificationData(@Path("reservationId") reservationId: String): IdVerificationDataResponse

    /**
     * The answer body is not read; success of the call is the only result.
     */
    @POST("/v1/reservations/{reservationId}/expedited_checkin")
    fun requestExpeditedCheckIn(
        @Path("reservationId") reservationId: String,
        @Body request: ExpeditedCheckInRequest
    ): Response

    /**
     * The token that registers the app install's LEGIC wallet for dormakaba keys.
     */
    @POST("/v1/users/{userId}/app_installs/{appInstallId}/dormakaba_token")
    fun getDormakabaToken(
        @Path("userId") userId: String,
        @Path("appInstallId") appInstallId: String,
        @Body body: String
    ): DormakabaTokenResponse

    /**
     * A token for the payment page, with which the guest's card is turned into a card token.
     */
    @POST("/v1/reservations/{reservationId}/payment_token")
    fun getPaymentToken(@Path("reservationId") reservationId: String, @Body body: String): PaymentTokenResponse
}
