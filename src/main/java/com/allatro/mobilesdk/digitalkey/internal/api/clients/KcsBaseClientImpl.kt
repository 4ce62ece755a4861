/*
 * Implements the KcsBaseClient calls for reservations, keys, app installs, check-in and check-out,
 * and identity and phone verification on top of KcsbaseApi, turning raw API models into the SDK's
 * own reservation, user, app-install and key types. Every server call passes through
 * prepareApiRequest, which hands the block to safeSingleFromRunnable and chains
 * handleOutdatedToken with the credentials provider. Reservation lists are fetched with affiliate,
 * location and location-type resources included, indexed by id, and joined per reservation in
 * createReservationWithDetails. Key creation and key listing need an app install id, which
 * createAppInstall returns. Phone import chains the import call into a fresh reservation list so
 * callers get full details.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.google.gson.Gson
import com.allatro.android.logger.Logger
import com.allatro.api.sdk.client.KcsbaseApi
import com.allatro.api.sdk.models.AcuantVerificationResponse
import com.allatro.api.sdk.models.AffiliateData
import com.allatro.api.sdk.models.AppInstall
import com.allatro.api.sdk.models.AppInstallPlatform
import com.allatro.api.sdk.models.AppInstallRequestData
import com.allatro.api.sdk.models.AppInstallUpdate
import com.allatro.api.sdk.models.AppInstallUpdateData
import com.allatro.api.sdk.models.AppInstallUpdateRequest
import com.allatro.api.sdk.models.AsyncCheckOutMeta
import com.allatro.api.sdk.models.AsyncCheckoutRequest
import com.allatro.api.sdk.models.CheckInAttachment
import com.allatro.api.sdk.models.CheckInWithCCRequest
import com.allatro.api.sdk.models.CreateAppInstallRequest
import com.allatro.api.sdk.models.CreateKeyData
import com.allatro.api.sdk.models.CreateNewKeyRequest
import com.allatro.api.sdk.models.Entity
import com.allatro.api.sdk.models.IdVerificationProvider
import com.allatro.api.sdk.models.KeyCreate
import com.allatro.api.sdk.models.KeyStatus
import com.allatro.api.sdk.models.LocationData
import com.allatro.api.sdk.models.LocationTypeData
import com.allatro.api.sdk.models.LockType
import com.allatro.api.sdk.models.PhoneImportValidationRequest
import com.allatro.api.sdk.models.PrerequisitwebviewConfiguration
import com.allatro.api.sdk.models.PushMessagePlatform
import com.allatro.api.sdk.models.ReservationData
import com.allatro.api.sdk.models.ReservationState
import com.allatro.api.sdk.models.TaskDetails
import com.allatro.api.sdk.models.TwilioVerificationChannel
import com.allatro.api.sdk.models.TwilioVerificationLocale
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.api.Geofence
import com.allatro.mobilesdk.digitalkey.api.Guest
import com.allatro.mobilesdk.digitalkey.api.Hotel
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroIdVerificationDataResponse
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.api.models.idverificationdata.Metadata
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.LoyaltyReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ReservationImportResult

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import retrofit.RetrofitError

import java.io.File

/**
 * Keeps only the three constructor values, and every method builds its request from its own
 * arguments; the logger records skipped or unreadable data and task polling.
 */
internal class KcsBaseClientImpl(
        internal val kcsbaseApi: KcsbaseApi,
        private val credentialsProvider: AllatroSdkCredentialsProvider,
        private val logger: Logger
) : KcsBaseClient {
    /**
     * Resolves what key handling needs for one reservation: the first included location supplies
     * the location id and lock type, and the external id is adjusted for that lock type.
     */
    override fun getReservation(reservationId: String): Single<AllatroReservation> {
        return prepareApiRequest {
            val reservation = kcsbaseApi.getUserReservation(reservationId, INCLUDE_LOCATIONS)
            val locations = getLocationData(reservation.included)

            // An empty location list fails the request with this exception, whose message tells
            // the caller to check that the reservation is in the checked-in state.
            if (locations.isEmpty()) {
                throw IllegalStateException("Reservation doesn't include location info. Make sure that the reservation is in 'checked-in' state.")
            }

            // Only the first location is used; any further locations included for the reservation
            // are ignored.
            val location = locations[0]
            // Unlike convertLockType, which maps a missing or unlisted lock type to NONE or
            // UNSUPPORTED, this mapping throws for both, so the lookup fails instead of returning
            // a lock type the SDK has no handling for.
            val lockType = when (val rawLockType = location.attributes?.lockType) {
                LockType.assaAbloyLock -> AllatroLockType.ASSA_ABLOY
                LockType.dormakabaLock -> AllatroLockType.DORMAKABA
                LockType.saltoLock -> AllatroLockType.SALTO
                LockType.haefeleLock -> AllatroLockType.HAFELE
                LockType.miwaLock -> AllatroLockType.MIWA
                LockType.onityLock -> AllatroLockType.ONITY
                LockType.openkeyLock -> AllatroLockType.OPEN_KEY
                else -> throw IllegalStateException("Key `$rawLockType` is not supported by SDK")
            }

            // Both attributes and externalId are asserted non-null, so a reservation lacking
            // either ends in a NullPointerException inside the request block.
            AllatroReservation(
                    identifier = reservationId,
                    externalIdentifier = reservation.data.attributes!!.externalId!!
                            .normalizeExternalReservationIdIfNeeded(lockType),
                    locationId = location.id,
                    lockType = lockType
            )
        }
    }

    /**
     * Lists the user's active reservations with affiliate, locations and location types included,
     * then joins each reservation to its related records by id.
     */
    override fun getReservations(): Single<List<AllatroReservationWithDetails>> {
        return prepareApiRequest {
            val reservations = kcsbaseApi.listActiveReservations(INCLUDE_LOCATIONS_AFFILIATE)
            // Included resources are indexed by id so each lookup below is a map access; with
            // duplicate ids, associateBy keeps the last entry.
            val locationsById = getLocationData(reservations.included).associateBy { it.id }
            val locationTypesById = getLocationTypes(reservations.included).associateBy { it.id }
            val affiliatesById = getAffiliateData(reservations.included).associateBy { it.id }

            val validReservations = ArrayList<ReservationData>()

            // A null entry or a reservation without a state is logged and dropped here, because
            // createReservationWithDetails throws on a missing state and one bad entry would
            // otherwise fail the whole list.
            reservations.data.forEach {
                if (it?.attributes?.state == null) {
                    logger.error("Reservation '${it?.id}' doesn't have status - we are skipping it")
                } else {
                    validReservations.add(it)
                }
            }

            // Location and location type are optional: a missing relationship, or an id not
            // present in the included data, gives null, and the details are then built without
            // room data or a geofence.
            validReservations.map { reservation ->
                val locationId = reservation
                        .relationships?.locations?.data?.firstOrNull()?.id

                val location = locationId?.let { locationsById[it] }

                val locationTypeId = location?.relationships?.locationType?.data?.id

                val locationType = locationTypeId?.let { locationTypesById[it] }

                // The affiliate is mandatory: a missing relationship throws NullPointerException,
                // and an id absent from the included affiliates makes getValue throw
                // NoSuchElementException, failing the whole list.
                val affiliateId = reservation.relationships?.affiliate?.data?.id!!
                val affiliate = affiliatesById.getValue(affiliateId)

                createReservationWithDetails(location, locationType, reservation, affiliate)
            }
        }
    }

    /**
     * All related records are nullable so the phone-import fallback can call this with only the
     * reservation. Attributes, a state, check-in and check-out dates and, when affiliateData is
     * null, an affiliate relationship id must be present, or this throws.
     */
    internal fun createReservationWithDetails(
            locationData: LocationData?,
            locationTypeData: LocationTypeData?,
            reservationData: ReservationData,
            affiliateData: AffiliateData?,
    ): AllatroReservationWithDetails {
        // The state is checked first so a stateless reservation fails at once with
        // IllegalArgumentException; getReservations filters those out beforehand, while the
        // phone-import fallback passes its raw results straight in.
        val state = reservationData.attributes!!.state
                ?: throw IllegalArgumentException("Reservation state is NULL")

        // A missing affiliate, config or flag counts as false, which makes the credit card
        // requirement NOT_REQUIRED below.
        val ccOnFileByAffiliateConfig = affiliateData?.attributes?.config?.ccOnFile ?: false

        // Read from the reservation's metaFields under the cc_on_file key; a missing map or key
        // gives false.
        val ccOnFileMeta = reservationData.attributes!!.metaFields
                ?.get("cc_on_file")
                ?: false

        val ccManualEntryEnabled = affiliateData?.attributes?.config?.ccManualEntryEnabled ?: false

        // A geofence is built only when both coordinates are present, and the radius defaults to
        // 1000 when radiusM is null; for example lat 40.0, lng -3.0 and no radius give
        // Geofence(40.0, -3.0, 1000f).
        val geofence = locationData?.attributes?.let {
            if (it.latitude == null || it.longitude == null) {
                return@let null
            }

            return@let Geofence(
                    lat = it.latitude!!,
                    lng = it.longitude!!,
                    radiusM = it.radiusM ?: 1000f
            )
        }

        // Verification is required only when the config has enabled or enableEva set; the provider
        // then selects CAPTURE or VALIDATE_INCODE, while any other provider, a disabled config or
        // no config gives NOT_REQUIRED.
        val idVerificationRequirement = affiliateData?.attributes?.idVerificationConfig
                ?.takeIf { it.enabled || it.enableEva }
                ?.let {
                    when (affiliateData.attributes!!.idVerificationConfig!!.provider) {
                        IdVerificationProvider.simpleMinusIdMinusCapture -> IdVerificationRequirement.CAPTURE
                        IdVerificationProvider.incode -> IdVerificationRequirement.VALIDATE_INCODE
                        else -> IdVerificationRequirement.NOT_REQUIRED
                    }
                } ?: IdVerificationRequirement.NOT_REQUIRED

        // takeIf keeps the attributes only when isIdVerified is true or a verification-passed
        // timestamp exists; the plain let then turns that into a Boolean, so null attributes or
        // neither condition give false.
        val idVerified = reservationData
                .attributes?.takeIf { it.isIdVerified == true || it.identityVerificationPassedTimestamp != null }
                .let { it != null }

        val prerequisiteConfig = affiliateData?.attributes?.config?.prerequisiteWebview

        // The affiliate's configuration is copied field by field into the API model type; if the
        // copy throws, the error is logged and the hotel gets no prerequisite webview instead of
        // the reservation failing.
        var prerequisiteWebviewConfiguration: PrerequisitwebviewConfiguration? = null

        if (prerequisiteConfig != null) {
            try {
                val configuration = PrerequisitwebviewConfiguration()
                configuration.url = prerequisiteConfig.url
                configuration.failUrl = prerequisiteConfig.failUrl
                configuration.successUrl = prerequisiteConfig.successUrl
                configuration.enabled = prerequisiteConfig.enabled
                prerequisiteWebviewConfiguration = configuration
            } catch (e: Exception) {
                logger.error("Error parsing PrerequisiteWebviewConfirguration")
            }
        }

        // checkinDate and checkoutDate are asserted non-null, so a reservation missing either
        // throws here; roomDescription prefers the location's own description and falls back to
        // the location type's.
        return AllatroReservationWithDetails(
                id = reservationData.id,
                externalId = reservationData.attributes!!.externalId,
                confirmationId = reservationData.attributes!!.confirmationId,
                lockType = convertLockType(locationData?.attributes?.lockType),
                checkInTime = reservationData.attributes!!.checkinDate!!,
                checkOutTime = reservationData.attributes!!.checkoutDate!!,
                canCheckIn = reservationData.meta?.canCheckIn ?: false,
                canCheckOut = reservationData.meta?.canCheckOut ?: false,
                room = locationData?.attributes?.name,
                roomDescription = locationData?.attributes?.description
                        ?: locationTypeData?.attributes?.description,
                floorNumber = locationData?.attributes?.floorNumber,
                state = convertReservationState(state),
                guest = Guest(
                        firstName = reservationData.attributes!!.firstName,
                        middleName = reservationData.attributes!!.middleName,
                        lastName = reservationData.attributes!!.lastName,
                        email = reservationData.attributes!!.email
                ),
                hotel = affiliateData?.let {
                    // With affiliate data the hotel is filled from its attributes; without it only
                    // the id from the reservation's affiliate relationship is set, and that id
                    // must be present or a NullPointerException is thrown.
                    Hotel(
                            id = it.id,
                            hotelName = it.attributes?.name,
                            phone = it.attributes?.phone,
                            postalCode = it.attributes?.postalCode,
                            province = it.attributes?.province,
                            city = it.attributes?.city,
                            address1 = it.attributes?.address1,
                            address2 = it.attributes?.address2,
                            country = it.attributes?.country,
                            timezone = it.attributes?.timezone,
                            tosUrl = it.attributes?.config?.tosUrl,
                            checkInTime = it.attributes?.config?.checkInTime,
                            expeditedCheckInRequestEnabled = it.attributes?.config?.expeditedCheckinEnabled.toBoolean(),
                            prerequisiteWebview = prerequisiteWebviewConfiguration,
                            idVerificationConfig = it.attributes?.idVerificationConfig,
                    )
                } ?: Hotel(
                        id = reservationData.relationships?.affiliate?.data?.id!!,
                ),
                geofence = geofence,
                folioDetailsUrl = reservationData.meta?.folioDetailsUrl,
                reservationDetailsUrl = reservationData.meta?.reservationDetailsUrl,
                ccIsRequiredForCheckIn = reservationData.meta?.isDueIn ?: false,
                ccIsRequiredForCheckOut = reservationData.meta?.isDueOut ?: false,
                isAssigned = reservationData.meta?.isAssigned ?: false,
                creditCardRequirement = calculateCreditCardRequirement(
                    ccOnFileByAffiliateConfig,
                    ccOnFileMeta,
                    ccManualEntryEnabled
                ),
                idVerificationRequirement = idVerificationRequirement,
                idIsVerified = idVerified,
                incodeOverrideToken = affiliateData?.attributes?.idVerificationConfig?.incodeOverrideApiKey,
                incodeFlowId = affiliateData?.attributes?.idVerificationConfig?.incodeFlowId,
        )
    }

    /**
     * Maps three flags to one requirement, and a false first flag short-circuits to NOT_REQUIRED.
     * createReservationWithDetails passes the affiliate's cc-on-file config as the first argument
     * and the reservation's cc_on_file meta field as the second.
     */
    fun calculateCreditCardRequirement(
        ccIsRequiredForCheckIn: Boolean,
        ccIsOnFile: Boolean,
        manualEntryIsEnabled: Boolean
    ): AllatroCreditCardRequirement {
        // Branches are checked in order, so the else only catches the required, on file, manual
        // entry disabled case. Example: (true, false, true) skips the first two branches and
        // returns CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED; (true, true, false) reaches the else
        // and returns CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED.
        return when {
            !ccIsRequiredForCheckIn -> AllatroCreditCardRequirement.NOT_REQUIRED
            ccIsRequiredForCheckIn && !ccIsOnFile && !manualEntryIsEnabled -> AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED
            ccIsRequiredForCheckIn && !ccIsOnFile && manualEntryIsEnabled -> AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
            ccIsRequiredForCheckIn && ccIsOnFile && manualEntryIsEnabled -> AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
            else -> AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED
        }
    }

    /**
     * The when is an expression without an else, so it must cover every ReservationState; a new
     * constant in the API model stops compilation until it is mapped here.
     */
    private fun convertReservationState(state: ReservationState): AllatroReservationState {
        return when (state) {
            ReservationState.pending -> AllatroReservationState.PENDING
            ReservationState.reserved -> AllatroReservationState.RESERVED
            ReservationState.preCheckedIn -> AllatroReservationState.PRE_CHECKED_IN
            ReservationState.checkedIn -> AllatroReservationState.CHECKED_IN
            ReservationState.checkedOut -> AllatroReservationState.CHECKED_OUT
            ReservationState.archived -> AllatroReservationState.ARCHIVED
            ReservationState.canceled -> AllatroReservationState.CANCELED
        }
    }

    /**
     * The request block comes from importReservationRequest and runs through the same wrapper as
     * every other call.
     */
    override fun importReservation(confirmationNumber: String, lastName: String): Single<ReservationImportResult> {
        return prepareApiRequest(importReservationRequest(confirmationNumber, lastName))
    }

    override fun importReservationByLoyaltyNumber(loyaltyNumber: String, lastName: String): Single<LoyaltyReservationImportResult> {
        return prepareApiRequest(importReservationByLoyaltyNumberRequest(loyaltyNumber, lastName))
    }

    /**
     * Used when listing reservations, so it never throws: a missing lock type becomes NONE and an
     * unlisted one UNSUPPORTED, letting callers still show reservations whose keys the SDK can't
     * handle.
     */
    private fun convertLockType(rawLockType: LockType?): AllatroReservationKeyType {
        if (rawLockType == null) {
            return AllatroReservationKeyType.NONE
        }

        return when (rawLockType) {
            LockType.assaAbloyLock -> AllatroReservationKeyType.ASSA_ABLOY
            LockType.saltoLock -> AllatroReservationKeyType.SALTO
            LockType.haefeleLock -> AllatroReservationKeyType.HAFELE
            LockType.dormakabaLock -> AllatroReservationKeyType.DORMAKABA
            LockType.miwaLock -> AllatroReservationKeyType.MIWA
            LockType.onityLock -> AllatroReservationKeyType.ONITY
            LockType.openkeyLock -> AllatroReservationKeyType.OPEN_KEY
            else -> AllatroReservationKeyType.UNSUPPORTED
        }
    }

    /**
     * Fetches the current user and keeps only the id, names and email; the attributes are read
     * without null checks, so the model types must declare them non-null.
     */
    override fun getCurrentLoggedInUser(): Single<AllatroUser> {
        return prepareApiRequest {
            kcsbaseApi.me()
        }.map {  user -> AllatroUser(
            id = user.data.id,
            firstName = user.data.attributes.firstName,
            lastName = user.data.attributes.lastName,
            email = user.data.attributes.email,
        )
        }
    }

    /**
     * Registers the device for the user with platform android, push platform GCM carrying the FCM
     * token, the fixed certificate signing request and useNordicServices false. The result keeps
     * the userId passed in and takes the install id from the response; createKey and
     * getActiveKeyIds later send that id.
     */
    override fun createAppInstall(
            userId: String,
            fcmToken: String,
            applicationId: String
    ): Single<AllatroAppInstall> {
        return prepareApiRequest {
            kcsbaseApi.createAppInstall(
                    userId = userId,
                    request = CreateAppInstallRequest(
                            AppInstallRequestData(
                                    type = "app_install",
                                    attributes = AppInstall(
                                            platform = AppInstallPlatform.android,
                                            applicationId = applicationId,
                                            pushMessagePlatform = PushMessagePlatform.GCM,
                                            pushMessageToken = fcmToken,
                                            certificateSigningRequest = CERTIFICATE_SIGNING_REQUEST,
                                            useNordicServices = false
                                    )
                            )
                    )
            )
        }.map { appInstall ->
            AllatroAppInstall(
                    userId = userId,
                    appInstallId = appInstall.data.id
            )
        }
    }

    /**
     * Only the push token and useNordicServices are sent; the result takes the install id from the
     * server response and carries the user id over from the current install.
     */
    override fun updateAppInstall(
            currentAppInstall: AllatroAppInstall,
            newFcmToken: String
    ): Single<AllatroAppInstall> {
        return prepareApiRequest {
            kcsbaseApi.updateAppInstall(
                    userId = currentAppInstall.userId,
                    appInstallId = currentAppInstall.appInstallId,
                    request = AppInstallUpdateRequest(
                            data = AppInstallUpdateData(
                                    type = "app_install",
                                    id = currentAppInstall.appInstallId,
                                    attributes = AppInstallUpdate(
                                            pushMessageToken = newFcmToken,
                                            useNordicServices = false
                                    )
                            )
                    )
            )
        }.map { appInstall ->
            AllatroAppInstall(
                    userId = currentAppInstall.userId,
                    appInstallId = appInstall.data.id
            )
        }
    }

    /**
     * Reads the install back from the server; the result keeps the caller's user id and uses the
     * id the server returns.
     */
    override fun getAppInstall(appInstall: AllatroAppInstall): Single<AllatroAppInstall> {
        return prepareApiRequest {
            kcsbaseApi.getAppInstall(
                    userId = appInstall.userId,
                    appInstallId = appInstall.appInstallId
            )
        }.map { appInstallResponse ->
            AllatroAppInstall(
                    userId = appInstall.userId,
                    appInstallId = appInstallResponse.data.id
            )
        }
    }

    /**
     * Creates a key bound to the app install for one reservation and one location; the result
     * carries the key id that activateKey expects and the URL from which the key is retrieved.
     */
    override fun createKey(reservationId: String, locationId: String, appInstall: AllatroAppInstall): Single<AllatroKeyCreationInfo> {
        return prepareApiRequest {
            kcsbaseApi.createNewKey(reservationId, createNewKeyRequest(appInstall, reservationId, locationId))
        }.map { keyResponse ->
            AllatroKeyCreationInfo(
                    keyId = keyResponse.data.id,
                    reservationId = reservationId,
                    keyRetrievalUrl = keyResponse.data.attributes.keyRetrievalUrl
            )
        }
    }

    /**
     * Only success or failure is reported, because ignoreElement drops the response value.
     */
    override fun activateKey(reservationId: String, keyId: String): Completable {
        return prepareApiRequest {
            kcsbaseApi.activateKey(reservationId, keyId, "")
        }.ignoreElement()
    }

    /**
     * The body links the key to the app install id and to exactly one location entity and one
     * reservation entity, each tagged with its type string.
     */
    private fun createNewKeyRequest(appInstall: AllatroAppInstall, reservationId: String, locationId: String): CreateNewKeyRequest {
        return CreateNewKeyRequest(
                data = CreateKeyData(
                        type = "key",
                        attributes = KeyCreate(
                                appInstallationId = appInstall.appInstallId,
                                locations = listOf(Entity().apply {
                                    id = locationId
                                    type = "location"
                                }),
                                reservation = Entity().apply {
                                    id = reservationId
                                    type = "reservation"
                                }
                        )
                )
        )
    }

    /**
     * Lists the reservation's keys for this app install and returns the ids whose status is active
     * or pending; keys in any other status are left out.
     */
    override fun getActiveKeyIds(reservationId: String, appInstall: AllatroAppInstall): Single<List<String>> {
        return prepareApiRequest {
            val keyList = kcsbaseApi.listUserKeys(
                    reservationId,
                    appInstall.appInstallId,
                    null,
                    ""
            )

            keyList.data
                    .filter { it.attributes.status == KeyStatus.active || it.attributes.status == KeyStatus.pending }
                    .map { it.id }
                    .toList()
        }
    }

    /**
     * Completes once the server call returns; the response value is discarded by ignoreElement.
     */
    override fun deleteAppInstall(appInstall: AllatroAppInstall): Completable {
        return prepareApiRequest {
            kcsbaseApi.deleteAppInstall(
                    userId = appInstall.userId,
                    appInstallId = appInstall.appInstallId
            )
        }.ignoreElement()
    }

    /**
     * Fetches the reservation and emits its folio URL, or completes empty when the meta block or
     * the URL is missing.
     */
    override fun getFolioUrl(reservationId: String): Maybe<String> {
        return prepareApiRequest {
            kcsbaseApi.getUserReservation(reservationId, include = "")
        }.flatMapMaybe { reservation ->
            val folioDetailsUrl = reservation.data.meta?.folioDetailsUrl
            if (folioDetailsUrl == null) {
                Maybe.empty()
            } else {
                Maybe.just(folioDetailsUrl)
            }
        }
    }

    /**
     * The request block is built by startMobileCheckInRequest from the optional ID document and
     * selfie; the returned TaskDetails describe a server task whose progress getTaskStatus reads.
     */
    override fun startMobileCheckIn(
        reservationId: String,
        idDocument: CheckInAttachment?,
        selfieFile: CheckInAttachment?
    ): Single<TaskDetails> {
        return prepareApiRequest(startMobileCheckInRequest(idDocument, selfieFile, reservationId))
    }

    /**
     * Check-in variant that also sends a payment card token, described by card type, optional
     * first six digits, last four digits and expiry month and year.
     */
    override fun startMobileCheckInWithPaymentToken(
        reservationId: String,
        paymentToken: String,
        paymentCardType: String,
        firstSixDigits: String?,
        lastFourDigits: String,
        expirationMonth: Int,
        expirationYear: Int,
        idDocument: CheckInAttachment?,
        selfieFile: CheckInAttachment?
    ): Single<TaskDetails> {
        return prepareApiRequest {

            // Month and year are sent as plain decimal strings from toString, so month 3 becomes
            // "3" with no zero padding.
            val request = CheckInWithCCRequest(
                gatewayToken = paymentToken,
                cardType = paymentCardType,
                expirationMonth = expirationMonth.toString(),
                expirationYear = expirationYear.toString(),
                lastFour = lastFourDigits,
                idDocument = idDocument,
                selfieImage = selfieFile,
                firstSix = firstSixDigits,
            )

            kcsbaseApi.checkinReservationByGuestWithCCTokenAsynchronously(reservationId, request)
        }
    }

    /**
     * Starts checkout with an empty meta object; its progress is reported through the returned
     * task, as for check-in.
     */
    override fun startMobileCheckOut(reservationId: String): Single<TaskDetails> {
        return prepareApiRequest {
            kcsbaseApi.checkoutReservationByGuestAsynchronously(
                reservationId, AsyncCheckoutRequest(
                    AsyncCheckOutMeta()
                )
            )
        }
    }

    /**
     * Logs the task id at info level before each status request; callers repeat this call to
     * follow the task's progress.
     */
    override fun getTaskStatus(taskId: String): Single<TaskDetails> {
        return prepareApiRequest {
            logger.info("Task $taskId state polling")

            kcsbaseApi.getTaskStatus(taskId)
        }
    }

    /**
     * The file is always sent with content type image/jpeg, and reservationId goes in the
     * parameter named authorization.
     */
    override fun matchSelfieWithDocument(reservationId: String, selfie: File): Single<AcuantVerificationResponse> {
        return prepareApiRequest {
            kcsbaseApi.matchSelfieFaceWithDocument(
                authorization = reservationId,
                content_Type = "image/jpeg",
                file = selfie
            )
        }
    }

    /**
     * Builds the validation request from phone, channel and locale and reports only completion or
     * failure.
     */
    override fun verifyPhoneNumber(phone: String, channel: TwilioVerificationChannel, locale: TwilioVerificationLocale): Completable {
        return prepareApiRequest {
            kcsbaseApi.verifyPhoneNumber(
                    PhoneImportValidationRequest().apply {
                        this.phone = phone
                        this.channel = channel
                        this.locale = locale
                    }
            )
        }.ignoreElement()
    }

    /**
     * Imports the reservations matched by phone, verification code and last name, then replaces
     * the raw import results with full reservation details.
     */
    override fun importReservationByPhoneNumber(phone: String, verificationCode: String, lastName: String): Single<PhoneReservationImportResult> {
        return prepareApiRequest(importReservationByPhoneNumberRequest(phone, verificationCode, lastName))
                .flatMap {
                    // No imported reservations give an immediate empty success without a second
                    // request.
                    if (it.isEmpty()) {
                        return@flatMap Single.just(PhoneReservationImportResult.Success(emptyList()))
                    }

                    // The full list is narrowed to the imported ids; for example import ids {a, c}
                    // and listed {a, b, c} give reservations a and c.
                    getReservations()
                            .map { reservations ->
                                val reservationIds = it.map { it.id }.toSet()

                                PhoneReservationImportResult.Success(reservations.filter {
                                    reservationIds.contains(it.id)
                                })
                            }
                            // Fall back to details built from the import result alone
                            .onErrorReturn { _ ->
                                PhoneReservationImportResult.Success(it.map { reservationData -> createReservationWithDetails(null, null, reservationData, null) })
                            }
                }
                .cast(PhoneReservationImportResult::class.java)
                // Client errors (4xx) mean the phone, code or last name were rejected
                .onErrorResumeNext { throwable ->
                    if (throwable is RetrofitError && throwable.response?.status.let { (it ?: -1) in 400..499 }) {
                        // A missing response makes the status null, which becomes -1 and falls
                        // outside 400..499, so that error is passed on; for example status 422
                        // gives IllegalArguments, while 503 is rethrown.
                        Single.just(PhoneReservationImportResult.IllegalArguments)
                    } else {
                        Single.error(throwable)
                    }
                }
    }

    /**
     * Fetches the raw verification data and pairs it with its metadata converted to the Metadata
     * class.
     */
    override fun getIdVerificationData(reservationId: String): Single<AllatroIdVerificationDataResponse> {
        return prepareApiRequest {
            val idVerificationDataResponse = kcsbaseApi.getIdVerificationData(reservationId)

            // The metadata is serialized to JSON and parsed again with Gson to turn the generic
            // value into Metadata; null metadata stays null, and a shape Gson can't parse fails
            // the request.
            val metadata = idVerificationDataResponse.metadata?.let {
                Gson().fromJson(Gson().toJson(it), Metadata::class.java)
            }

            return@prepareApiRequest AllatroIdVerificationDataResponse(
                idVerificationDataResponse,
                metadata
            )
        }
    }

    /**
     * Every server call in this class goes through this helper, so a change here affects all of
     * them: the block goes to safeSingleFromRunnable and the resulting Single through
     * handleOutdatedToken with the credentials provider.
     */
    private fun <T> prepareApiRequest(runnable: () -> T): Single<T> {
        return safeSingleFromRunnable(logger, runnable)
                .handleOutdatedToken(logger, credentialsProvider)
    }

    // Only dormakaba reservations need their external id normalized
    private fun String.normalizeExternalReservationIdIfNeeded(lockType: AllatroLockType): String {
        return when (lockType) {
            AllatroLockType.DORMAKABA -> normalizeReservationExternalId(this, logger)
            else -> this
        }
    }

    /**
     * Fixed request values shared by all instances.
     */
    companion object {
        /**
         * Sent unchanged in every app install creation request, so every device registers with the
         * same signing request text.
         */
        private const val CERTIFICATE_SIGNING_REQUEST =
            "-----BEGIN CERTIFICATE REQUEST-----\nMIICyTCCAbECAQAwgYMxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRQwEgYDVQQHEwtMb3MgQW5nZWxlczEOMAwGA1UEChMFS0VZUFIxHjAcBgNVBAsTFURldmljZSBBdXRoZW50aWNhdGlvbjEZMBcGA1UEAxMQMDBlMzgwNmM2NGI0MjA0ZDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMQKK9YO1KdJ6x+XD4i8lM5lRRYPBnPrSDDIhRw4gzVvnDtc/+kFgivzUYBbhBAC79A0HqvSIh2VmF1zNhJSjxnT40HPBqijpcnV2T7De/VoDzYVz6AM2ArpPBngol7ugHaN5+y7rPYV3Lm/twwsUD16GBjEAi22Jx+QFWasSHh4w+PQa0xheUJxaePW/w8oEepIFVrsDhCvS0ZTb81ZvTzlQb9gDLTfjOanU7kd49n1gvH+zQZShsXuOGtKgSFJBxbKOOBDKzcUwiqnVwu8eOKOkRX0Fl6YWTZ6LE8L46KREHUX2qs+R09U9xM/3DkTSw2fj+qBZmFx6IZ27Lc4YMECAwEAAaAAMA0GCSqGSIb3DQEBBQUAA4IBAQAG19dyoy5SmguzKyKcfWmGAwoNUucgGbZwtMpBTSqzwBF0r8ky2fKPeKAmcKRb6cggsdq++hFEQFXLxMN3QL0of/0z6mqJr++K1IsuHuwnjwSAjOiEr6qeqMHjhnq3BSHsiU2JOW2vsojtbN7j1e6WXYCvixb0bGXuAJ9mRYXnqIVQ79WHrfk+DNjachdeqYnaIrFiOIim6utQnCmLOtnRFtCRuDxKRaPoHsNF6C9MOxkq+eKvbTvvpfUcunHbB1F+6helgYlOcOvqxl1oSeugVv0V/0QV7CTcs20CrNtEg4PXJFjFB4XhxzNN6tpq/KnIxvzgW0iTpT+hnPDxQ8Oa\n-----END CERTIFICATE REQUEST-----"
        /**
         * Include lists ask the API to return related resources in the response's included
         * section, which getLocationData and the other helpers read; getReservations also needs
         * the affiliate and location types for its joins.
         */
        private const val INCLUDE_LOCATIONS = "locations"
        private const val INCLUDE_LOCATIONS_AFFILIATE = "affiliate,locations,locations.location_type"
    }
}
