/*
 * Stores and rebuilds the mobile-key flow's state in two places. The flow step and simple flags go
 * to a key-value store. Reservations, their per-reservation meta (card token, ID attachments,
 * expedited check-in flag) and notifications go to DAOs exposed as RxJava types. Incoming SDK
 * reservations become ReservationEntity rows, and each read joins a row with its meta to derive
 * the credit-card and ID-verification states of the app-level Reservation. Meta updates read the
 * existing meta, change one part and write the whole entity back, creating it when none exists,
 * and wipe clears the DAOs before the key-value entries.
 */
package com.tornelia.icedroidplus.core.mobilekey

import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState
import com.tornelia.icedroidplus.core.mobilekey.persistence.Guest
import com.tornelia.icedroidplus.core.mobilekey.persistence.Hotel
import com.tornelia.icedroidplus.core.mobilekey.persistence.IdVerificationState
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.GuestEntity
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.HotelEntity
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCapturedIdAttachment
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCcInfo
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationDao
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationEntity
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationMetaDao
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationMetaEntity
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationNotificationDao
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Splits storage between the key-value persister, which holds the flow step and three boolean
 * flags, and three DAOs, which hold reservation rows, per-reservation meta and notifications, all
 * keyed by reservation id.
 */
class MobileKeyFlowStatePersisterImpl(
    private val keyValuePersister: KeyValuePersister,
    private val reservationDao: ReservationDao,
    private val reservationMetaDao: ReservationMetaDao,
    private val reservationNotificationsDao: ReservationNotificationDao,
) : MobileKeyFlowStatePersister {

    /**
     * Keys into the key-value persister; wipe removes exactly these four, so a key added here must
     * also be removed there to be cleared on wipe.
     */
    companion object {
        private const val PREF_KEY_FLOW_STATE = "key_flow_state"
        private const val PREF_SHOULD_HIDE_BREADCRUMBS = "should_hide_breadcrumbs"
        private const val PREF_ONBOARDING_IS_SHOWN_MAIN = "onboarding_is_shown_main"
        private const val PREF_ONBOARDING_IS_SHOWN_OFFLINE = "onboarding_is_shown_offline"
    }

    /**
     * Stores the enum's ordinal, not its name, so reordering or inserting constants in
     * MobileKeyFlowState changes which step an already stored number maps back to.
     */
    override fun saveState(state: MobileKeyFlowState) {
        keyValuePersister.putInt(PREF_KEY_FLOW_STATE, state.ordinal)
    }

    /**
     * The read runs lazily inside fromCallable, on whatever thread subscribes; with nothing stored
     * it yields LANDING through the default ordinal.
     */
    override fun getState(): Single<MobileKeyFlowState> {
        return Single.fromCallable {
            // A stored number outside the enum's range makes values()[i] throw, which the Single
            // reports as an error rather than a state.
            keyValuePersister.getInt(
                key = PREF_KEY_FLOW_STATE,
                defValue = MobileKeyFlowState.LANDING.ordinal
            )
        }
            .map { i -> MobileKeyFlowState.values()[i] }
    }

    /**
     * Converts the SDK reservation with asReservationEntity and leaves meta alone, so a saved card
     * token or attachments are not touched by the insert.
     */
    override fun persistReservation(allatroReservation: AllatroReservationWithDetails): Completable {
        return reservationDao.insert(allatroReservation.asReservationEntity())
    }

    override fun persistReservations(allatroReservations: List<AllatroReservationWithDetails>): Completable {
        return reservationDao.insertAll(allatroReservations.map { it.asReservationEntity() })
    }

    /**
     * Reconciles storage with a fresh list: ids stored now but absent from the list lose their
     * notifications and meta, and the reservation table is replaced by the list. Example: stored
     * A, B, C and incoming B, D leave oldIds = {A, C}, so four deletes are emitted, then the
     * replace that keeps B and D.
     */
    override fun replaceReservations(allatroReservations: List<AllatroReservationWithDetails>): Completable {
        return reservationDao.getAll().flatMapCompletable { oldReservations ->
            Completable.mergeDelayError(Flowable.create<CompletableSource>({ emitter ->
                val oldIds = oldReservations.map { it.id }.toMutableSet()
                // Ids in the new list are dropped from the set so their meta and notifications
                // (card token, attachments, expedited flag) are kept.
                allatroReservations.forEach { oldIds.remove(it.id) }

                // Remove notifications and meta of reservations that are not in the list anymore
                oldIds.forEach {
                    // Each emitted Completable is only a description that mergeDelayError
                    // subscribes to. Merged sources start together rather than in emission order,
                    // so these deletes and the replace below may overlap, and an error in one is
                    // reported only after all have ended.
                    emitter.onNext(reservationNotificationsDao.delete(it))
                    emitter.onNext(reservationMetaDao.delete(it))
                }

                // Replace the stored reservations with the new list
                emitter.onNext(
                    Completable.fromAction {
                        // fromAction defers the replace until the merge subscribes, not while the
                        // Flowable is being built; it uses the full incoming list, so an empty
                        // list leaves no reservation rows.
                        reservationDao.replaceAll(allatroReservations.map { it.asReservationEntity() })
                    }
                )

                // Completing the Flowable lets the merged Completable finish once every emitted
                // source has ended.
                emitter.onComplete()
            }, BackpressureStrategy.BUFFER))
        }
    }

    /**
     * Empty when no row has the id; otherwise the row is joined with its meta by buildReservation.
     */
    override fun getReservation(reservationId: String): Maybe<Reservation> {
        return reservationDao.getById(reservationId)
            .concatMap { reservationEntity ->
                buildReservation(reservationEntity).toMaybe()
            }
    }

    /**
     * Flattens the list and builds each reservation with concatMapSingle, so results keep the
     * DAO's order and meta lookups run one at a time; an empty table gives an empty list.
     */
    override fun getAllReservations(): Single<List<Reservation>> {
        return reservationDao.getAll()
            .toObservable()
            .concatMapIterable { it }
            .concatMapSingle { reservationEntity -> buildReservation(reservationEntity) }
            .toList()
    }

    /**
     * Rebuilds the whole list on every DAO emission; concatMapSingle finishes one rebuild before
     * starting the next, so lists come out in the order the DAO changes arrive.
     */
    override fun observeAllReservations(): Flowable<List<Reservation>> {
        return reservationDao.observeAll()
            .concatMapSingle { reservationEntities ->
                reservationEntities.map { reservationEntity ->
                    buildReservation(reservationEntity)
                }.let { singles ->
                    Single.concat(singles)
                        .toList()
                }
            }
    }

    /**
     * Derives the states the row alone cannot give: the card state needs the stored card details
     * from meta, and the capture ID state needs the stored attachments.
     */
    private fun buildReservation(reservation: ReservationEntity): Single<Reservation> {
        // A missing meta row is replaced by an entity built from only the id, so a reservation
        // without meta still builds, using that class's defaults for card details and attachments.
        return reservationMetaDao.getReservationMetaInfo(reservation.id)
            .toSingle(ReservationMetaEntity(reservation.id))
            .map { meta ->
                val ccInfo = meta.ccInfo
                // The three fixed requirements map one-to-one; only the two "manual entry allowed"
                // cases consult meta.
                val creditCardState = when (reservation.creditCardRequirement) {
                    AllatroCreditCardRequirement.NOT_REQUIRED -> CreditCardState.NotRequired
                    AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED -> CreditCardState.CcIsNotOnFileAndManualEntryDenied
                    AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED -> CreditCardState.CcIsOnFileAndManualEntryDenied
                    AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED,
                    AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED -> {
                        // Records whether a card was on file, so Reservation.asReservationEntity
                        // can restore the original requirement later.
                        val replacedCcOnFile =
                            reservation.creditCardRequirement == AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                        // With no manually entered card the state follows the requirement; with
                        // one, ManualCcEntryIsSet carries its details. Example:
                        // CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED plus stored card info gives
                        // ManualCcEntryIsSet with replacedCcOnFile = true, which maps back to the
                        // same requirement.
                        if (ccInfo == null) {
                            if (replacedCcOnFile) {
                                CreditCardState.CcIsOnFileAndManualEntryAllowed
                            } else {
                                CreditCardState.CcIsNotOnFileAndManualEntryAllowed
                            }
                        } else {
                            CreditCardState.ManualCcEntryIsSet(
                                cardToken = ccInfo.cardToken,
                                last4Digits = ccInfo.last4Digits,
                                first6Digits = ccInfo.first6Digits,
                                cardType = ccInfo.cardType,
                                expirationMonth = ccInfo.expirationMonth,
                                expirationYear = ccInfo.expirationYear,
                                replacedCcOnFile = replacedCcOnFile
                            )
                        }
                    }
                }

                // CAPTURE counts as DOCUMENTS_CAPTURED only when both the ID document and the
                // selfie are stored; one alone still gives NOT_VERIFIED.
                val idVerificationState = if (reservation.idVerificationRequirement == IdVerificationRequirement.CAPTURE) {
                    if (meta.idDocumentAttachment != null && meta.selfieFileAttachment != null) {
                        IdVerificationState.DOCUMENTS_CAPTURED
                    } else {
                        IdVerificationState.NOT_VERIFIED
                    }
                } else if (reservation.idVerificationRequirement == IdVerificationRequirement.VALIDATE_INCODE) {
                    // For VALIDATE_INCODE the stored idVerified flag decides, not the attachments.
                    if (reservation.idVerified) {
                        IdVerificationState.VERIFIED
                    } else {
                        IdVerificationState.NOT_VERIFIED
                    }
                } else {
                    // Any other requirement gives NOT_VERIFIED.
                    IdVerificationState.NOT_VERIFIED
                }

                reservation.asReservation(
                    creditCardState = creditCardState,
                    idVerificationState = idVerificationState
                )
            }
    }

    /**
     * Writes the app-level model back through update; card details and attachments stay in meta
     * and are not changed here. The ID state is reduced to idVerified, so DOCUMENTS_CAPTURED is
     * stored as false.
     */
    override fun updateReservation(reservation: Reservation): Completable {
        return reservationDao.update(reservation.asReservationEntity())
    }

    /**
     * Same update, but requirement and verified flag come straight from the SDK reservation.
     */
    override fun updateReservation(reservation: AllatroReservationWithDetails): Completable {
        return reservationDao.update(reservation.asReservationEntity())
    }

    /**
     * Deletes only the reservation row; its meta and notifications are removed only by
     * replaceReservations or wipe.
     */
    override fun removeReservation(reservationId: String): Completable {
        return reservationDao.delete(reservationId)
    }

    override fun saveShouldHideBreadcrumbs(shouldHideBreadcrumbs: Boolean) {
        keyValuePersister.putBoolean(PREF_SHOULD_HIDE_BREADCRUMBS, shouldHideBreadcrumbs)
    }

    /**
     * Defaults to false when the flag was never saved or was removed by wipe; the two onboarding
     * getters below use the same default.
     */
    override fun getShouldHideBreadcrumbs(): Boolean {
        return keyValuePersister.getBoolean(PREF_SHOULD_HIDE_BREADCRUMBS, false)
    }

    override fun saveOnboardingIsShownForMainScreen(isShown: Boolean) {
        keyValuePersister.putBoolean(PREF_ONBOARDING_IS_SHOWN_MAIN, isShown)
    }

    override fun getOnboardingIsShownForMainScreen(): Boolean {
        return keyValuePersister.getBoolean(PREF_ONBOARDING_IS_SHOWN_MAIN, false)
    }

    override fun saveOnboardingIsShownForOfflineMode(isShown: Boolean) {
        keyValuePersister.putBoolean(PREF_ONBOARDING_IS_SHOWN_OFFLINE, isShown)
    }

    override fun getOnboardingIsShownForOfflineMode(): Boolean {
        return keyValuePersister.getBoolean(PREF_ONBOARDING_IS_SHOWN_OFFLINE, false)
    }

    /**
     * Stores a manually entered card in the reservation's meta, merging into an existing row so
     * attachments and the expedited flag are kept.
     */
    override fun saveCreditCardToken(
        reservationId: String,
        cardToken: String,
        cardType: String,
        first6Digits: String,
        last4Digits: String,
        expirationMonth: Int,
        expirationYear: Int
    ): Completable {
        // With existing meta only ccInfo is replaced; with none, toSingle supplies a new entity
        // holding the card fields, and either result is written with insert.
        return reservationMetaDao.getReservationMetaInfo(reservationId)
            .map { meta ->
                meta.copy(
                    ccInfo =
                    ReservationCcInfo(
                        cardToken = cardToken,
                        cardType = cardType,
                        first6Digits = first6Digits,
                        last4Digits = last4Digits,
                        expirationMonth = expirationMonth,
                        expirationYear = expirationYear
                    )
                )
            }.toSingle(
                ReservationMetaEntity(
                    reservationId = reservationId,
                    cardToken = cardToken,
                    cardType = cardType,
                    first6Digits = first6Digits,
                    last4Digits = last4Digits,
                    expirationMonth = expirationMonth,
                    expirationYear = expirationYear
                )
            )
            .flatMapCompletable { entity ->
                reservationMetaDao.insert(entity)
            }
    }

    /**
     * Clears ccInfo in existing meta, or writes an id-only entity when there is none;
     * buildReservation then falls back to the plain "manual entry allowed" states.
     */
    override fun deleteCreditCardToken(reservationId: String): Completable {
        return reservationMetaDao.getReservationMetaInfo(reservationId)
            .map { it.copy(ccInfo = null) }
            .toSingle(ReservationMetaEntity(reservationId = reservationId))
            .flatMapCompletable { entity ->
                reservationMetaDao.insert(entity)
            }
    }

    /**
     * Sets the flag on existing meta, or creates meta holding only the id and the flag.
     */
    override fun saveExpeditedCheckInAttempt(reservationId: String): Completable {
        return reservationMetaDao.getReservationMetaInfo(reservationId)
            .map { it.copy(expeditedCheckInAttempted = true) }
            .toSingle(ReservationMetaEntity(reservationId = reservationId, expeditedCheckInAttempted = true))
            .flatMapCompletable { entity ->
                reservationMetaDao.insert(entity)
            }
    }

    /**
     * Gives false when the reservation has no meta.
     */
    override fun getExpeditedCheckInAttempt(reservationId: String): Single<Boolean> {
        return reservationMetaDao.getReservationMetaInfo(reservationId)
            .map { meta -> meta.expeditedCheckInAttempted }
            .toSingle(false)
    }

    /**
     * Sets the ID document while keeping any stored selfie; new meta starts with no selfie, so
     * DOCUMENTS_CAPTURED also needs saveSelfieFileAttachment.
     */
    override fun saveIdDocumentAttachment(
        reservationId: String,
        attachment: ReservationCapturedIdAttachment
    ): Completable {
        return reservationMetaDao.getReservationMetaInfo(reservationId)
            .map { entity ->
                entity.copy(
                    idDocumentAttachment = attachment
                )
            }.toSingle(
                ReservationMetaEntity(
                    reservationId = reservationId,
                    idDocumentAttachment = attachment,
                    selfieFileAttachment = null
                )
            )
            .flatMapCompletable { entity ->
                reservationMetaDao.insert(entity)
            }
    }

    /**
     * Mirror of saveIdDocumentAttachment for the selfie: keeps a stored ID document, and new meta
     * starts without one.
     */
    override fun saveSelfieFileAttachment(
        reservationId: String,
        attachment: ReservationCapturedIdAttachment
    ): Completable {
        return reservationMetaDao.getReservationMetaInfo(reservationId)
            .map { entity ->
                entity.copy(
                    selfieFileAttachment = attachment
                )
            }.toSingle(
                ReservationMetaEntity(
                    reservationId = reservationId,
                    idDocumentAttachment = null,
                    selfieFileAttachment = attachment
                )
            )
            .flatMapCompletable { entity ->
                reservationMetaDao.insert(entity)
            }
    }

    /**
     * Builds the check-in attachments from meta; with no meta it yields the EMPTY map, and with
     * meta but a missing attachment that side is null.
     */
    override fun getReservationAttachments(reservationId: String): Single<AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap> {
        return reservationMetaDao.getReservationMetaInfo(reservationId)
            .map {
                AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap(
                    idAttachment = it.idDocumentAttachment?.run {
                        // The name is the last path segment of the stored location, falling back
                        // to id_<reservationId>.jpg when there is none; the selfie below falls
                        // back to selfie_<reservationId>.jpg the same way.
                        AllatroMobileSdkWithRx.CheckInRequestAttachment(
                            name = this.location.lastPathSegment ?: "id_${reservationId}.jpg",
                            location = this.location,
                            mediaType = mediaType
                        )
                    },
                    selfieAttachment = it.selfieFileAttachment?.run {
                        AllatroMobileSdkWithRx.CheckInRequestAttachment(
                            name = this.location.lastPathSegment ?: "selfie_${reservationId}.jpg",
                            location = this.location,
                            mediaType = mediaType
                        )
                    },
                )
            }
            .toSingle(AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap.EMPTY)
    }

    /**
     * The three deletes are subscribed together and errors wait until all end; key-value entries
     * are removed only in doOnComplete, so they stay if any delete fails.
     */
    override fun wipe(): Completable =
        Completable.mergeArrayDelayError(
            reservationDao.deleteAll(),
            reservationMetaDao.deleteAll(),
            reservationNotificationsDao.deleteAll()
        ).doOnComplete {
            keyValuePersister.remove(PREF_KEY_FLOW_STATE)
            keyValuePersister.remove(PREF_SHOULD_HIDE_BREADCRUMBS)
            keyValuePersister.remove(PREF_ONBOARDING_IS_SHOWN_MAIN)
            keyValuePersister.remove(PREF_ONBOARDING_IS_SHOWN_OFFLINE)
        }

    /**
     * Maps an SDK reservation to a row: null first or last names become empty strings, passKit is
     * set to null, and the hotel check-in time is stored as text, e.g. a LocalTime of 15:00
     * becomes "15:00:00".
     */
    private fun AllatroReservationWithDetails.asReservationEntity(): ReservationEntity {
        return ReservationEntity(
            id = id,
            externalId = externalId,
            keyType = lockType,
            checkInTime = checkInTime,
            canCheckIn = canCheckIn,
            checkOutTime = checkOutTime,
            canCheckOut = canCheckOut,
            roomNumber = room,
            roomDescription = roomDescription,
            state = state,
            guest = GuestEntity(
                firstName = guest.firstName ?: "",
                lastName = this.guest.lastName ?: "",
                email = this.guest.email
            ),
            hotel = HotelEntity(
                id = hotel.id,
                name = hotel.hotelName,
                city = hotel.city,
                tosUrl = hotel.tosUrl,
                phone = hotel.phone,
                postalCode = hotel.postalCode,
                province = hotel.province,
                address1 = hotel.address1,
                address2 = hotel.address2,
                country = hotel.country,
                timeZone = hotel.timezone,
                checkInTime = hotel.checkInTime?.format(DateTimeFormatter.ISO_LOCAL_TIME),
                expeditedCheckInAllowed = hotel.expeditedCheckInRequestEnabled
            ),
            passKit = null,
            creditCardRequirement = this.creditCardRequirement,
            idVerificationRequirement = this.idVerificationRequirement,
            idVerified = this.idIsVerified,
            isLockPresent = this.isLockPresent,
            geofence = geofence
        )
    }

    /**
     * Maps the app-level model back to a row; the card state is folded back into the SDK
     * requirement, and only a VERIFIED ID state sets idVerified.
     */
    private fun Reservation.asReservationEntity(): ReservationEntity {
        return ReservationEntity(
            id = id,
            externalId = externalId,
            keyType = keyType,
            checkInTime = checkInTime,
            canCheckIn = canCheckIn,
            checkOutTime = checkOutTime,
            canCheckOut = canCheckOut,
            roomNumber = roomNumber,
            roomDescription = roomDescription,
            state = state,
            guest = GuestEntity(
                firstName = guest.firstName,
                lastName = this.guest.lastName,
                email = this.guest.email
            ),
            hotel = HotelEntity(
                id = hotel.id,
                name = hotel.name,
                city = hotel.city,
                tosUrl = hotel.tosUrl,
                phone = hotel.phone,
                postalCode = hotel.postalCode,
                province = hotel.province,
                address1 = hotel.address1,
                address2 = hotel.address2,
                country = hotel.country,
                timeZone = hotel.timeZone,
                checkInTime = hotel.checkInTime?.format(DateTimeFormatter.ISO_LOCAL_TIME),
                expeditedCheckInAllowed = hotel.expeditedCheckInAllowed
            ),
            passKit = null,
            creditCardRequirement = when (this.creditCardState) {
                // Each card state returns to the requirement buildReservation derived it from, so
                // reading and then updating keeps the requirement unchanged.
                CreditCardState.NotRequired -> AllatroCreditCardRequirement.NOT_REQUIRED
                CreditCardState.CcIsNotOnFileAndManualEntryDenied -> AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED
                is CreditCardState.CcIsOnFileAndManualEntryDenied -> AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED
                is CreditCardState.CcIsNotOnFileAndManualEntryAllowed -> AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                is CreditCardState.CcIsOnFileAndManualEntryAllowed -> AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                is CreditCardState.ManualCcEntryIsSet -> {
                    // replacedCcOnFile is the only remaining record of whether a card was on file
                    // once a manual card is set.
                    if (this.creditCardState.replacedCcOnFile) {
                        AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                    } else {
                        AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                    }
                }
            },
            idVerificationRequirement = idVerificationRequirement,
            idVerified = idVerificationState == IdVerificationState.VERIFIED,
            isLockPresent = isLockPresent,
            geofence = geofence
        )
    }

    /**
     * Builds the app model from a row plus the states computed by buildReservation; passKit is set
     * to null.
     */
    private fun ReservationEntity.asReservation(
        creditCardState: CreditCardState,
        idVerificationState: IdVerificationState
    ): Reservation {
        return Reservation(
            id = id,
            externalId = externalId,
            keyType = keyType,
            checkInTime = checkInTime,
            canCheckIn = canCheckIn,
            checkOutTime = checkOutTime,
            canCheckOut = canCheckOut,
            roomNumber = roomNumber,
            roomDescription = roomDescription,
            state = state,
            guest = Guest(
                firstName = guest.firstName,
                lastName = guest.lastName,
                email = guest.email
            ),
            hotel = Hotel(
                id = hotel.id,
                name = hotel.name,
                city = hotel.city,
                tosUrl = hotel.tosUrl,
                phone = hotel.phone,
                postalCode = hotel.postalCode,
                province = hotel.province,
                address1 = hotel.address1,
                address2 = hotel.address2,
                country = hotel.country,
                timeZone = hotel.timeZone,
                checkInTime = hotel.checkInTime?.let {
                    // Parses the text written with ISO_LOCAL_TIME back to a LocalTime, e.g.
                    // "15:00:00" gives 15:00; text that does not parse makes the parse throw.
                    LocalTime.parse(it, DateTimeFormatter.ISO_LOCAL_TIME)
                },
                expeditedCheckInAllowed = hotel.expeditedCheckInAllowed
            ),
            passKit = null,
            creditCardState = creditCardState,
            idVerificationRequirement = idVerificationRequirement,
            idVerificationState = idVerificationState,
            isLockPresent = isLockPresent,
            geofence = geofence
        )
    }
}
