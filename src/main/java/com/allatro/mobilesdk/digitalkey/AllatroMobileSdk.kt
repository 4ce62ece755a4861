/*
 * Implements the SDK's Rx API over KcsbaseApi, mostly through kcsClient and, for a few calls,
 * through request. Key operations first resolve this device's app install for the signed-in user,
 * which is created and stored once. getDigitalKey then reuses or creates a key, readies the vendor
 * SDK, activates the key and wraps the vendor's opener. Key, check-in, check-out and ID-match
 * states are BehaviorSubjects in States maps; only the key-held flag is also written to
 * preferences. Starting a check-in or check-out hands the returned task to follow, which polls it
 * into the matching state.
 */
package com.allatro.mobilesdk.digitalkey

import android.content.Context
import android.util.Base64
import com.allatro.android.logger.Logger
import com.allatro.api.sdk.client.KcsbaseApi
import com.allatro.api.sdk.models.CheckInAttachment
import com.allatro.api.sdk.models.ExpeditedCheckInRequest
import com.allatro.api.sdk.models.TaskDetails
import com.allatro.api.sdk.models.TwilioVerificationChannel
import com.allatro.api.sdk.models.TwilioVerificationLocale
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSettings
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.OpeningResult
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.init.DormakabaSdkInitWrapper
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.init.DormakabaSdkInitWrapperImpl
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.init.DormakabaSdkInitializerImpl
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManager
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.KcsApiFactory
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.handleOutdatedToken
import com.allatro.mobilesdk.digitalkey.internal.api.clients.safeSingleFromRunnable
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.MatchType
import com.allatro.mobilesdk.digitalkey.miwa.internal.MiwaLockOpener
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.CheckInRequestAttachment
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PaymentTypeInformation
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneValidationChannel
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.miwa.alv2core.ble.Alv2ServiceStart
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import org.threeten.bp.Instant
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The mobile-key SDK: the signed-in guest's reservations and keys through the back end
 * (KcsBaseClientImpl), locks opened through each vendor's SDK. Server tasks (check-in,
 * check-out) are polled every taskPollIntervalMs and reported as IN_PROGRESS_FOR_LONG_TIME once
 * they take longer than longTaskMs. States are kept per reservation, so a later subscriber sees
 * the current one first.
 */
class AllatroMobileSdk internal constructor(
    private val context: Context,
    private val kcsbaseApi: KcsbaseApi,
    private val credentialsProvider: AllatroSdkCredentialsProvider,
    private val logger: Logger,
    private val dormakaba: DormakabaSdkInitWrapper,
    private val dormakabaInitializer: DormakabaSdkInitializerImpl,
    private val miwaLockOpener: MiwaLockOpener,
    private val taskPollIntervalMs: Long,
    private val longTaskMs: Long,
    private val scheduler: Scheduler = Schedulers.io()
) : AllatroMobileSdkWithRx, KeyCreatorApiClient {
    private val kcsClient = KcsBaseClientImpl(kcsbaseApi, credentialsProvider, logger)
    /**
     * Holds the app-install id per user, the push token, and the key-held flag per reservation,
     * each under a PREF_ constant with an id appended where one applies.
     */
    private val preferences = context.getSharedPreferences("allatro_sdk", Context.MODE_PRIVATE)
    /** Whether this device holds each reservation's key, kept across restarts. */
    private val keyStates = States { preferences.getBoolean(PREF_KEY_HELD + it, false) }
    /**
     * These three maps live only in memory, so after a restart each reservation starts again at
     * NOT_STARTED.
     */
    private val checkInStates = States(TaskState.NOT_STARTED)
    private val checkOutStates = States(TaskState.NOT_STARTED)
    /**
     * Keyed by reservation id and match type joined with a slash, as built in match and
     * observeMatchIdStatus.
     */
    private val matchStates = States(TaskState.NOT_STARTED)
    /** The poll of each task state (one per reservation and kind): a new task replaces the old one's. */
    private val taskPolls = ConcurrentHashMap<BehaviorSubject<TaskState>, Disposable>()

    /**
     * Gives one BehaviorSubject per key, created on first use with initial(key) as its first
     * value. getOrPut on a ConcurrentMap keeps a single subject even when two threads ask for a
     * new key together.
     */
    private class States<T : Any>(private val initial: (String) -> T) {
        constructor(initial: T) : this({ initial })

        private val subjects = ConcurrentHashMap<String, BehaviorSubject<T>>()
        // Example: keyStates["r1"] first reads the preference key_held_r1, which is false when
        // unset; later calls for r1 return the same subject.
        operator fun get(key: String): BehaviorSubject<T> = subjects.getOrPut(key) { BehaviorSubject.createDefault(initial(key)) }
    }

    /**
     * Writes the flag before emitting it, so the value survives a restart, where keyStates reads
     * it back as the initial value.
     */
    private fun keyHeld(reservationId: String, held: Boolean) {
        preferences.edit().putBoolean(PREF_KEY_HELD + reservationId, held).apply()
        keyStates[reservationId].onNext(held)
    }

    /**
     * The getter calls getReservations on every read, so each access gets its own Single.
     */
    override val activeReservationsList: Single<List<AllatroReservationWithDetails>>
        get() = kcsClient.getReservations()

    /**
     * Looks the id up in the full active list; a reservation that is not in that list fails with
     * NoSuchElementException rather than being fetched directly.
     */
    override fun getReservationById(reservationId: String): Single<AllatroReservationWithDetails> =
        kcsClient.getReservations().map { list ->
            list.firstOrNull { it.id == reservationId }
                ?: throw NoSuchElementException("Reservation $reservationId is not among the active ones")
        }

    /**
     * An empty list of active key ids stores and emits false; any id at all stores and emits true.
     */
    override fun synchronizeKeyStatus(reservationId: String): Completable =
        appInstall()
            .flatMap { kcsClient.getActiveKeyIds(reservationId, it) }
            .doOnSuccess { keyHeld(reservationId, it.isNotEmpty()) }
            .ignoreElement()

    /**
     * hide stops callers from pushing values; a new subscriber first gets the current flag.
     */
    override fun hasDigitalKey(reservationId: String): Observable<Boolean> = keyStates[reservationId].hide()

    /**
     * Creates a key unless this device has one, readies the lock vendor's SDK (dormakaba: start
     * and registration), activates the key and hands out the key for the reservation's lock.
     */
    override fun getDigitalKey(reservationId: String): Single<DigitalKeyWithRx> =
        appInstall().flatMap { install ->
            kcsClient.getReservation(reservationId).flatMap { reservation ->
                if (reservation.lockType != AllatroLockType.DORMAKABA && reservation.lockType != AllatroLockType.MIWA) {
                    // Thrown inside flatMap, so the Single fails before any key is looked up or
                    // created.
                    throw UnsupportedOperationException("Lock type ${reservation.lockType} is not supported")
                }
                // The first active key is reused, and a new key is created, for the reservation's
                // location, only when there is none. Vendor preparation, activation and wrapping
                // then run strictly in that order, each starting when the previous one completes.
                kcsClient.getActiveKeyIds(reservationId, install)
                    .flatMap { active ->
                        if (active.isNotEmpty()) Single.just(active.first())
                        else kcsClient.createKey(reservationId, reservation.locationId, install).map { it.keyId }
                    }
                    .flatMap { keyId ->
                        prepareVendorSdk(reservation, install)
                            .andThen(kcsClient.activateKey(reservationId, keyId))
                            .andThen(digitalKey(reservation, keyId))
                    }
            }
        }.doOnSuccess { keyHeld(reservationId, true) }

    /**
     * For dormakaba, the initializer is run with this object and the install; for MIWA, nothing is
     * prepared.
     */
    private fun prepareVendorSdk(reservation: AllatroReservation, install: AllatroAppInstall): Completable =
        if (reservation.lockType == AllatroLockType.DORMAKABA) dormakabaInitializer.initialize(this, install)
        else Completable.complete()

    private fun digitalKey(reservation: AllatroReservation, keyId: String): Single<DigitalKeyWithRx> {
        if (reservation.lockType == AllatroLockType.MIWA) {
            // A MIWA key id must be numeric: toLong otherwise throws NumberFormatException, which
            // fails getDigitalKey.
            val vendorKey = keyId.toLong()
            return Single.just(object : DigitalKeyWithRx {
                // Each startScanning starts a new opening attempt; stopScanning has nothing to
                // stop for MIWA.
                override fun startScanning(): Observable<UnlockResult> = miwaLockOpener.openLock(vendorKey, logger).toObservable()

                override fun stopScanning() = Unit
            })
        }
        // The key file reaches the LEGIC wallet through its synchronization with the back end
        val number = reservation.externalIdentifier
        // As create builds it, this is the same wrapper the dormakaba initializer was given, so it
        // reads the wallet that the initializer prepared.
        val wallet = dormakaba.getSdkWrapper()
        // When the key is absent, check throws IllegalStateException and the Single fails, so
        // getDigitalKey never marks the key as held.
        return wallet.isThereKeyForReservation(number, true).map { present ->
            check(present) { "The dormakaba key of reservation ${reservation.identifier} has not arrived" }
            object : DigitalKeyWithRx {
                /**
                 * Only OpeningResult.SUCCESS becomes UNLOCK_SUCCESS; every other result reports
                 * UNLOCK_FAIL.
                 */
                override fun startScanning(): Observable<UnlockResult> = wallet.startScanning(number).map {
                    if (it == OpeningResult.SUCCESS) UnlockResult.UNLOCK_SUCCESS else UnlockResult.UNLOCK_FAIL
                }

                override fun stopScanning() = wallet.stopScanning(number)
            }
        }
    }

    /**
     * Only the token string of the answer is passed on.
     */
    override fun getDormakabaToken(appInstall: AllatroAppInstall): Single<String> =
        request { kcsbaseApi.getDormakabaToken(appInstall.userId, appInstall.appInstallId, "").token }

    /** The app install being created for each user, shared by the callers that ask meanwhile. */
    private val appInstallCreations = ConcurrentHashMap<String, Single<AllatroAppInstall>>()

    /**
     * This device's app install for the signed-in user, created once and kept.
     */
    private fun appInstall(): Single<AllatroAppInstall> =
        kcsClient.getCurrentLoggedInUser().flatMap { user ->
            val stored = preferences.getString(PREF_APP_INSTALL + user.id, null)
            // A stored install id for this user skips creation, so only the user fetch goes to the
            // server.
            if (stored != null) {
                Single.just(AllatroAppInstall(user.id, stored))
            } else {
                // Callers arriving while a creation runs share one cached Single, so one install
                // is created per user; a failure removes the entry, so the next call tries again.
                appInstallCreations.getOrPut(user.id) {
                    kcsClient.createAppInstall(user.id, pushToken(), context.packageName).doOnSuccess {
                        // Storing the id lets later calls take the stored branch; the cached entry
                        // also stays in the map.
                        preferences.edit().putString(PREF_APP_INSTALL + user.id, it.appInstallId).apply()
                    }.doOnError { appInstallCreations.remove(user.id) }.cache()
                }
            }
        }

    /**
     * No push service runs here, so the install's push token is an id of its own, kept.
     */
    private fun pushToken(): String = preferences.getString(PREF_PUSH_TOKEN, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(PREF_PUSH_TOKEN, it).apply() }

    /**
     * Deferred, so the attachments are read and encoded only on subscription, on the subscribing
     * thread. A null payment picks the plain check-in, and a credit card picks the card-token one.
     */
    override fun startMobileCheckIn(
        reservationId: String,
        attachments: CheckInRequestAttachmentsMap,
        paymentTypeInformation: PaymentTypeInformation?
    ): Completable = Single.defer {
        val idDocument = attachments.idAttachment?.let { toCheckInAttachment(it) }
        val selfie = attachments.selfieAttachment?.let { toCheckInAttachment(it) }
        when (paymentTypeInformation) {
            null -> kcsClient.startMobileCheckIn(reservationId, idDocument, selfie)
            is PaymentTypeInformation.CreditCard -> kcsClient.startMobileCheckInWithPaymentToken(
                reservationId,
                paymentTypeInformation.cardToken,
                paymentTypeInformation.cardType,
                paymentTypeInformation.first6Digits,
                paymentTypeInformation.last4Digits,
                paymentTypeInformation.expirationMonth,
                paymentTypeInformation.expirationYear,
                idDocument,
                selfie
            )
        }
    }.doOnSuccess { follow(checkInStates[reservationId], it) }.ignoreElement()

    override fun startMobileCheckOut(reservationId: String): Completable =
        kcsClient.startMobileCheckOut(reservationId)
            .doOnSuccess { follow(checkOutStates[reservationId], it) }
            .ignoreElement()

    /**
     * Emits NOT_STARTED until a check-in for this reservation is started in this SDK instance.
     */
    override fun observeMobileCheckInState(reservationId: String): Observable<TaskState> = checkInStates[reservationId].hide()

    override fun observeMobileCheckOutState(reservationId: String): Observable<TaskState> = checkOutStates[reservationId].hide()

    private fun toCheckInAttachment(attachment: CheckInRequestAttachment): CheckInAttachment {
        // The file is read whole into memory and closed by use; a null stream from the resolver
        // throws through !!.
        val bytes = context.contentResolver.openInputStream(attachment.location)!!.use { it.readBytes() }
        // NO_WRAP keeps the base64 on one line, so the JSON string holds no line breaks.
        return CheckInAttachment(attachment.name, attachment.mediaType, Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    /**
     * Polls the task until it succeeds or fails; a failed poll counts as an error.
     */
    private fun follow(state: BehaviorSubject<TaskState>, task: TaskDetails) {
        // The scheduler's clock, not the system one, measures the task's age, so a test scheduler
        // controls when longTaskMs is crossed.
        val startedAt = scheduler.now(TimeUnit.MILLISECONDS)
        // Set at once, because the first poll only comes after one taskPollIntervalMs.
        state.onNext(TaskState.IN_PROGRESS)
        // Starting a new task for the same state first disposes the previous poll, so two polls
        // never write to one state.
        taskPolls.remove(state)?.dispose()
        // concatMapSingle waits for each status request to finish before starting the next.
        // takeUntil passes the final SUCCESS or ERROR and then stops, and a failed request ends
        // the poll as ERROR. Example with the create defaults of 2000 and 60000: a task still
        // pending at the poll near 62 s is reported as IN_PROGRESS_FOR_LONG_TIME.
        taskPolls[state] = Observable.interval(taskPollIntervalMs, TimeUnit.MILLISECONDS, scheduler)
            .concatMapSingle { kcsClient.getTaskStatus(task.data.id) }
            .map { details ->
                when (details.data.attributes?.status) {
                    "success" -> TaskState.SUCCESS
                    "error" -> TaskState.ERROR
                    else -> if (scheduler.now(TimeUnit.MILLISECONDS) - startedAt >= longTaskMs) {
                        TaskState.IN_PROGRESS_FOR_LONG_TIME
                    } else {
                        TaskState.IN_PROGRESS
                    }
                }
            }
            .takeUntil { it == TaskState.SUCCESS || it == TaskState.ERROR }
            .subscribe({ state.onNext(it) }, { state.onNext(TaskState.ERROR) })
    }

    /**
     * checkInWindow is in epoch milliseconds and is turned into an Instant; the answer is
     * discarded.
     */
    override fun requestExpeditedCheckIn(reservationId: String, notes: String, checkInWindow: Long): Single<Unit> =
        request {
            kcsbaseApi.requestExpeditedCheckIn(reservationId, ExpeditedCheckInRequest(notes, Instant.ofEpochMilli(checkInWindow)))
        }.map { }

    /**
     * Example: a de_CH locale has the language de and picks de; a language not in
     * TwilioVerificationLocale, such as it, falls back to en.
     */
    override fun verifyPhoneNumber(phoneNumber: String, channel: PhoneValidationChannel, locale: Locale): Completable =
        kcsClient.verifyPhoneNumber(
            phoneNumber,
            if (channel == PhoneValidationChannel.CALL) TwilioVerificationChannel.call else TwilioVerificationChannel.sms,
            TwilioVerificationLocale.values().firstOrNull { it.name == locale.language } ?: TwilioVerificationLocale.en
        )

    override fun tryToImportReservationByPhoneNumber(
        phoneNumber: String,
        confirmationNumber: String,
        lastName: String
    ): Single<PhoneReservationImportResult> =
        kcsClient.importReservationByPhoneNumber(phoneNumber, confirmationNumber, lastName)

    override fun importReservation(confirmationNumber: String, lastName: String) =
        kcsClient.importReservation(confirmationNumber, lastName)

    /**
     * Copies the three fields of the answer into the SDK's own PaymentToken.
     */
    override fun fetchPaymentToken(reservationId: String): Single<AllatroMobileSdkWithRx.PaymentToken> =
        request { kcsbaseApi.getPaymentToken(reservationId, "") }
            .map { AllatroMobileSdkWithRx.PaymentToken(it.token, it.publicKey, it.environment) }

    /**
     * The guest's last name must be one of the words of the name on the ID.
     */
    override fun matchIdLastName(reservationId: String, documentInstanceId: String): Completable =
        match(reservationId, MatchType.LAST_NAME,
            Single.zip(kcsClient.getIdVerificationData(reservationId), getReservationById(reservationId)) { data, reservation ->
                val lastName = reservation.guest.lastName
                // Splits on runs of characters that are not letters, apostrophes or hyphens. For
                // example, "X-Y O'Z" gives X-Y and O'Z, so the last name o'z matches but z does
                // not.
                val words = data.dataResponse.fullName.orEmpty().split(Regex("[^\\p{L}'-]+"))
                // A null or blank last name never matches. The last name is trimmed but must equal
                // one whole word, so a last name with a space inside matches no word.
                !lastName.isNullOrBlank() && words.any { it.equals(lastName.trim(), ignoreCase = true) }
            })

    /**
     * A null isMatch counts as no match and is recorded as ERROR.
     */
    override fun matchIdSelfie(reservationId: String, selfie: File): Completable =
        match(reservationId, MatchType.SELFIE, kcsClient.matchSelfieWithDocument(reservationId, selfie).map { it.isMatch == true })

    override fun observeMatchIdStatus(reservationId: String, matchType: MatchType): Observable<TaskState> =
        matchStates["$reservationId/$matchType"].hide()

    /**
     * Records the check's outcome as SUCCESS or ERROR; a check that could not be made is an ERROR.
     */
    private fun match(reservationId: String, matchType: MatchType, check: Single<Boolean>): Completable {
        val state = matchStates["$reservationId/$matchType"]
        // IN_PROGRESS is set on subscription. onErrorComplete makes the returned Completable
        // always complete, so the outcome is only in the state observed through
        // observeMatchIdStatus.
        return check
            .doOnSubscribe { state.onNext(TaskState.IN_PROGRESS) }
            .doOnSuccess { state.onNext(if (it) TaskState.SUCCESS else TaskState.ERROR) }
            .doOnError {
                logger.error("ID $matchType match failed", it)
                state.onNext(TaskState.ERROR)
            }
            .ignoreElement()
            .onErrorComplete()
    }

    /**
     * Wraps each direct KcsbaseApi call into a Single, using the same logger and credentials
     * provider as kcsClient.
     */
    private fun <T> request(call: () -> T): Single<T> =
        safeSingleFromRunnable(logger, call).handleOutdatedToken(logger, credentialsProvider)

    companion object {
        // Preference names. The first and last take an id appended; for example, key_held_ is
        // followed by the reservation id.
        private const val PREF_APP_INSTALL = "app_install_"
        private const val PREF_PUSH_TOKEN = "push_token"
        private const val PREF_KEY_HELD = "key_held_"

        /**
         * The SDK for the back end at kcsBaseUrl; the dormakaba key server is its /legic part.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            kcsBaseUrl: String,
            credentialsProvider: AllatroSdkCredentialsProvider,
            logger: Logger,
            taskPollIntervalMs: Long = 2_000,
            longTaskMs: Long = 60_000
        ): AllatroMobileSdk {
            // Only the application context is kept, so the SDK holds no Activity beyond its
            // lifetime.
            val appContext = context.applicationContext
            val legic = LegicMobileSdkManager()
            // One wrapper is shared by the SDK and the dormakaba initializer, so the wallet the
            // initializer readies is the one that digitalKey reads.
            val initWrapper = DormakabaSdkInitWrapperImpl(
                DormakabaBlacklistKeyManager(appContext),
                legic,
                DormakabaSettings(appContext.packageName, appContext.packageName, "", "$kcsBaseUrl/legic"),
                logger
            )
            // scheduler is left at its Schedulers.io default, which task polling uses.
            return AllatroMobileSdk(
                appContext,
                KcsApiFactory.create(kcsBaseUrl, credentialsProvider, OkHttpClient()),
                credentialsProvider,
                logger,
                initWrapper,
                DormakabaSdkInitializerImpl(initWrapper, logger, LockSdkDestroyPersister(appContext)),
                MiwaLockOpener(appContext, Alv2ServiceStart(appContext)),
                taskPollIntervalMs,
                longTaskMs
            )
        }
    }
}
