/*
 * Drives a hotel reservation detail screen: it loads the reservation from the local persister and
 * the network, creates a digital key (after an optional geofence location check), and starts
 * mobile check-in, expedited check-in and mobile check-out through the SDK obtained from
 * IceAllatroGlue. Each outcome is wrapped in an Event and posted to mutableScreenState, and
 * reservationStorage copies the reservation out of any ReservationLoaded state so the synchronous
 * helpers such as isDueIn can read it. One-shot requests live in `subscriptions`, which the key,
 * check-in, expedited check-in and check-out requests clear before starting. Check-in and
 * check-out task observers are held in their own disposables, so they outlive that clearing until
 * resetScreenState, another request that disposes them, or onCleared. Reservation snapshots are
 * assembled by merging the persisted reservation, the persisted expedited-attempt flag and the
 * SDK's key and task states.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application
import android.location.Location
import android.os.SystemClock
import android.text.format.DateUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.application.IceAllatroGlue
import com.tornelia.icedroidplus.core.global.location.IceLocationManager
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import com.tornelia.icedroidplus.core.mobilekey.util.parseHotelTimeZone
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Instant
import org.joda.time.LocalTime
import timber.log.Timber

/**
 * The persisters supply the cached reservation, its attachments and several flags written before
 * actions, such as breadcrumb hiding and the expedited check-in attempt; the logger records stream
 * errors.
 */
class ReservationDetailsViewModel(
    application: Application,
    private val reservationPersister: MobileKeyFlowStatePersister,
    private val verificationStatePersister: IdVerificationFlowStatePersister,
    private val logger: Logger,
) : AndroidViewModel(application) {

    /**
     * Sticky flag: once a load asks for progress, later loads show ActionIsInProgress too, even if
     * they pass showProgress = false, until one network load succeeds and resets it.
     */
    private var showReservationLoadProgress: Boolean = false
    var startTime: DateTime? = null
    /**
     * Long-lived observer of the SDK check-in task state, kept out of `subscriptions` so clearing
     * that composite does not stop it; observeMobileCheckInState disposes and replaces it.
     */
    private var mobileCheckInSubscription: Disposable? = null
    /**
     * Check-out counterpart of mobileCheckInSubscription, with the same lifetime rules, managed by
     * observeMobileCheckOutState.
     */
    private var mobileCheckOutSubscription: Disposable? = null
    /**
     * Holds one-shot load and action streams; cleared at the start of createKey and of the
     * check-in, expedited check-in and check-out requests, so starting one of these cancels
     * whatever was still in flight there.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * True while an expedited check-in request runs; reservation() reads it so a reload during the
     * request still marks checkInInProgress.
     */
    private val expeditedCheckInIsInProgress = MutableLiveData<Boolean>()

    /**
     * Every screen state goes through here, written with value on the main thread or postValue
     * from background threads.
     */
    private val mutableScreenState = MutableLiveData<Event<ReservationDetailsScreenState>>()
    val screenState: LiveData<Event<ReservationDetailsScreenState>>
        get() = mutableScreenState

    /**
     * Mirrors the reservation carried by the latest ReservationLoaded state; other states leave
     * the last reservation in place.
     */
    private val reservationStorage = MediatorLiveData<Reservation>()
    val reservationState: LiveData<Reservation> get() = reservationStorage

    init {
        // The source callback inspects each posted event without replacing it, keeping only states
        // that carry a reservation.
        reservationStorage.addSource(mutableScreenState) { event ->
            val screenState = event.peekContent()
            if (screenState is ReservationDetailsScreenState.ReservationLoaded) {
                reservationStorage.value = screenState.reservation
            }
        }
        // this is a fix for 'LiveData only dispatches events when having active observers'
        reservationStorage.observeForever {
        }
    }

    /**
     * Gives access to `sdk`, a Single that each SDK call below flatMaps on.
     */
    val iceAllatroGlue: IceAllatroGlue = IceApp.get(getApplication()).iceAllatroGlue

    /**
     * Starts from the same IceCalendarManager value that isDueIn and isExpeditedCheckInAllowedNow
     * use as the current time, taken once at construction.
     */
    var expeditedCheckInWindow: DateTime = IceCalendarManager.getInstance()

    /**
     * Null until a reservation is loaded. Converts the reservation's check-in instant to a Joda
     * DateTime in the hotel's zone, then replaces its time of day with the hotel's check-in time,
     * or midnight when none is set.
     */
    val hotelCheckInDateTime: DateTime?
        get() {
            return reservationState.value?.run {
                Instant.ofEpochMilli(checkInTime.toEpochMilli())
                    .toDateTime(DateTimeZone.forTimeZone(parseHotelTimeZone()))
                    .withTime(
                        hotel.checkInTime?.run {
                            // The hotel time is converted through whole seconds of the day, so
                            // sub-second parts are dropped; for example 15:00 gives 54,000 s,
                            // 54,000,000 ms, and LocalTime 15:00.
                            LocalTime.fromMillisOfDay(TimeUnit.SECONDS.toMillis(toSecondOfDay().toLong()))
                        } ?: LocalTime.MIDNIGHT
                    )
            }
        }

    /**
     * True when today's date in the hotel's zone equals the check-in date and the reservation is
     * RESERVED, PRE_CHECKED_IN or PENDING; with no reservation loaded the date check yields false.
     */
    fun isDueIn(): Boolean {
        val dueIn = hotelCheckInDateTime?.run {
            IceCalendarManager.getInstance().withZone(zone).toLocalDate()
                .isEqual(toLocalDate()) == true
        } ?: run {
            false
        }

        // The same date with a state such as CHECKED_IN still returns false.
        return dueIn && (reservationState.value?.state == AllatroReservationState.RESERVED
                || reservationState.value?.state == AllatroReservationState.PRE_CHECKED_IN
                || reservationState.value?.state == AllatroReservationState.PENDING)
    }

    /**
     * Uses the hotel flag that reservation() has already combined with "no prior attempt" and the
     * RESERVED or PENDING state, then also requires the current time to fall inside the check-in
     * day.
     */
    fun isExpeditedCheckInAllowedNow(): Boolean {
        if (reservationState.value?.hotel?.expeditedCheckInAllowed != true) {
            return false
        }
        return hotelCheckInDateTime?.let {
            val now = IceCalendarManager.getInstance().withZone(it.zone)
            // Both bounds are strict: with check-in at 15:00, the time 15:00:00.000 gives false,
            // 15:30 gives true, and 23:59:59.999 gives false.
            now.isAfter(it) && now.isBefore(it.withTime(23, 59, 59, 999))
        } == true
    }

    /**
     * False both when no reservation is loaded and when it has no geofence; createKey then skips
     * the location check.
     */
    fun isKeyActivationGeofenced(): Boolean {
        return reservationState.value?.geofence != null
    }

    /**
     * Builds a reservation snapshot from the cache. If the persister has no reservation, Maybe.zip
     * completes empty and flatMapSingle fails with NoSuchElementException, which callers turn into
     * error states. expeditedCheckInAllowed is narrowed to hotel permission, no recorded attempt,
     * and a RESERVED or PENDING state, so PRE_CHECKED_IN never allows it.
     */
    private val reservation: (String) -> Single<Reservation> = { reservationId ->
        iceAllatroGlue.sdk.flatMap { sdk ->
            Maybe.zip(
                reservationPersister.getExpeditedCheckInAttempt(reservationId).toMaybe(),
                reservationPersister.getReservation(reservationId),
                { expeditedCheckInAttempted: Boolean, reservation: Reservation ->
                    return@zip reservation.copy(
                        hotel = reservation.hotel.copy(
                            expeditedCheckInAllowed =
                            (reservation.hotel.expeditedCheckInAllowed && !expeditedCheckInAttempted
                                    && (reservation.state == AllatroReservationState.RESERVED
                                    || reservation.state == AllatroReservationState.PENDING))
                        )
                    )
                }
            ).flatMapSingle {
                // first(default) takes the SDK's current value, or the default if a stream
                // completes empty. The zipper mutates the reservation in place with apply instead
                // of copying it.
                Single.zip(
                    sdk.hasDigitalKey(reservationId).first(false),
                    sdk.observeMobileCheckInState(reservationId)
                        .first(TaskState.NOT_STARTED),
                    sdk.observeMobileCheckOutState(reservationId)
                        .first(TaskState.NOT_STARTED),
                    { hasKey: Boolean, checkInState: TaskState, checkOutState: TaskState ->
                        return@zip it.apply {
                            keyCreated = hasKey
                            // && binds tighter than ||, so SUCCESS counts as in progress only
                            // while the state is not CHECKED_IN, whereas IN_PROGRESS counts
                            // regardless; for example, SUCCESS together with CHECKED_IN gives
                            // false unless an expedited request is running.
                            checkInInProgress = expeditedCheckInIsInProgress.value == true
                                    || checkInState == TaskState.IN_PROGRESS
                                    || checkInState == TaskState.IN_PROGRESS_FOR_LONG_TIME
                                    || checkInState == TaskState.SUCCESS
                                    && state != AllatroReservationState.CHECKED_IN
                            // Same precedence for check-out: SUCCESS with state CHECKED_OUT gives
                            // false, and IN_PROGRESS_FOR_LONG_TIME gives true.
                            checkOutInProgress = checkOutState == TaskState.IN_PROGRESS
                                    || checkOutState == TaskState.IN_PROGRESS_FOR_LONG_TIME
                                    || checkOutState == TaskState.SUCCESS
                                    && state != AllatroReservationState.CHECKED_OUT
                        }
                    })
            }
        }
    }

    /**
     * Applies mapReservationToScreenState to a reservation Single, so cache and network loads
     * produce the same loaded-state types.
     */
    private val mapReservationOnScreenState = SingleTransformer<Reservation, ReservationDetailsScreenState.ReservationLoaded> { reservation ->
        reservation.map(::mapReservationToScreenState)
    }

    /**
     * The key object is not used by createKey; only its successful retrieval matters there.
     */
    private fun getDigitalKey(reservationId: String): Single<DigitalKeyWithRx> {
        return iceAllatroGlue.sdk.flatMap { sdk -> sdk.getDigitalKey(reservationId) }
    }

    /**
     * Stops both task observers and clears pending requests, then reads the cached reservation,
     * runs the geofence check if there is one, and fetches the key only when the device is inside.
     * Any failure outside the location check, such as a missing cached reservation or a failed key
     * fetch, triggers a network refresh that picks the error state.
     */
    fun createKey(reservationId: String) {
        mobileCheckInSubscription?.dispose()
        mobileCheckOutSubscription?.dispose()
        subscriptions.clear()
        reservationPersister.getReservation(reservationId)
            .flatMapSingle { reservation ->
                (reservation.geofence?.let { geofence ->
                    val maxLocationAge = TimeUnit.MINUTES.toNanos(5)
                    // First tries the last known location. It is accepted when its accuracy is
                    // finer than the geofence radius and it is at most five minutes old; for
                    // example, with a 100 m radius, 40 m accuracy and an age of 2 minutes it
                    // passes, while 150 m accuracy completes empty and falls through to a fresh
                    // request.
                    Maybe.create<Location> { emitter ->
                        val locationDelivered = IceLocationManager.getInstance().getLastKnownLocation(
                            getApplication(),
                            object : IceLocationManager.OnLocationRetrievedListener {
                                override fun locationRetrieved(location: Location?) {
                                    when {
                                        location != null && location.accuracy < geofence.radiusM && // good accuracy
                                                SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos <= maxLocationAge -> /* not too old*/ {
                                            emitter.onSuccess(location)
                                        }
                                        else -> {
                                            // The logged time is the device's elapsed time since
                                            // boot, not the age of the location.
                                            val time = DateUtils.formatElapsedTime(
                                                TimeUnit.NANOSECONDS.toSeconds(
                                                    SystemClock.elapsedRealtimeNanos()
                                                )
                                            )
                                            Timber.tag("Geofence")
                                                .d("Discard bad location: $location / $geofence / elapsedTime=$time")

                                            emitter.onComplete()
                                        }
                                    }
                                }
                            })
                        // If the manager reports that nothing will be delivered, the Maybe
                        // completes so switchIfEmpty moves on; without this it would wait until
                        // the 15 s timeout.
                        if (!locationDelivered) emitter.onComplete()
                    }.switchIfEmpty(Maybe.create<Location> { emitter ->
                        val updatesRequested = IceLocationManager.getInstance().getLocation(
                            getApplication(),
                            object : IceLocationManager.FilteringLocationListener() {
                                // Fresh location request used when no acceptable last known
                                // location exists; a null or filtered-out result completes empty,
                                // which becomes "outside" through toSingle(false).
                                override fun locationRetrieved(location: Location?) {
                                    if (location != null && filter(location)) {
                                        emitter.onSuccess(location)
                                    } else {
                                        emitter.onComplete()
                                    }
                                }

                                // Same accuracy and age rules as the last-known check, applied
                                // both here and again in locationRetrieved.
                                override fun filter(location: Location?): Boolean {
                                    return when {
                                        location != null && location.accuracy < geofence.radiusM && // good accuracy
                                                SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos <= maxLocationAge -> /* not too old*/ true
                                        else -> {
                                            val time = DateUtils.formatElapsedTime(
                                                TimeUnit.NANOSECONDS.toSeconds(
                                                    SystemClock.elapsedRealtimeNanos()
                                                )
                                            )
                                            Timber.tag("Geofence")
                                                .d("Discard bad location: $location / $geofence / elapsedTime=$time")

                                            false
                                        }
                                    }
                                }
                            })
                        // As with the last-known request, a refused update request completes
                        // immediately instead of waiting for the timeout.
                        if (!updatesRequested) emitter.onComplete()
                    }).map { location ->
                        Timber.tag("Geofence").d("Hotel: $geofence")
                        Timber.tag("Geofence").d("Guest: $location")

                        // Inside means a distance of at most the radius: with a 100 m radius, 80 m
                        // gives true and 120 m gives false. A reservation without a geofence
                        // yields true directly.
                        return@map location.distanceTo(geofence.asLocation()) <= geofence.radiusM
                    }.toSingle(false)
                } ?: Single.just(true))
                    .timeout(15, TimeUnit.SECONDS)
                    .onErrorReturnItem(false)
                    .observeOn(Schedulers.io())
                    .flatMap { insideGeofence ->
                        when {
                            // The timeout and onErrorReturnItem above apply only to the location
                            // check, so a slow or failing fix gives false here; getDigitalKey
                            // errors go on to onErrorResumeNext.
                            insideGeofence -> getDigitalKey(reservation.id)
                                .map {
                                    Event<ReservationDetailsScreenState>(
                                        ReservationDetailsScreenState.KeyWasCreated(
                                            reservationId = reservation.id,
                                            isAssaAbloy = reservation.isAssaAbloyLock,
                                            roomNumber = reservation.roomNumber ?: ""
                                        )
                                    )
                                }
                            else -> Single.just(
                                Event<ReservationDetailsScreenState>(ReservationDetailsScreenState.KeyCreationErrorOutsideOfProperty)
                            )
                        }
                    }
            }
            .onErrorResumeNext {
                // The reservation is refreshed from the network to choose the message: a
                // reservation now CHECKED_OUT gets the checked-out error, any other state gets the
                // generic one. If the refresh fails too, the subscribe error branch posts
                // KeyCreationError.
                updateAndPersistReservationFromNetwork(reservationId)
                    .map {
                        if (it.state == AllatroReservationState.CHECKED_OUT) {
                            Event<ReservationDetailsScreenState>(ReservationDetailsScreenState.KeyCreationErrorCheckedOut)
                        } else {
                            Event<ReservationDetailsScreenState>(ReservationDetailsScreenState.KeyCreationError)
                        }
                    }
            }
            .doOnSubscribe {
                // Because of subscribeOn(io) below, this runs on a background thread, hence
                // postValue instead of value.
                reservationPersister.saveShouldHideBreadcrumbs(true)
                mutableScreenState.postValue(Event(ReservationDetailsScreenState.ActionIsInProgress))
            }.doOnError { error ->
                logger.error("Error during key activation", error)
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                {
                    // Delivered on the main thread, so value is set directly and the event is seen
                    // before any later postValue.
                    mutableScreenState.value = it
                },
                {
                    mutableScreenState.value =
                        Event(ReservationDetailsScreenState.KeyCreationError)
                }).addTo(subscriptions)
    }

    /**
     * A new state observer is started only when none exists or the previous one is disposed.
     */
    fun requestMobileCheckIn(reservationId: String) {
        // Unlike createKey and check-out, the check-out observer is left running here.
        subscriptions.clear()
        // The observer starts only if none exists or the last one was disposed, so repeated
        // requests keep the running stream and its distinctUntilChanged history.
        mobileCheckInSubscription?.let { subscription ->
            if (subscription.isDisposed) {
                observeMobileCheckInState(reservationId)
            }
        } ?: observeMobileCheckInState(reservationId)
        // Breadcrumbs are hidden and progress is shown when the request is subscribed, before the
        // cached reservation is read.
        iceAllatroGlue.sdk.doOnSubscribe {
            reservationPersister.saveShouldHideBreadcrumbs(true)
            mutableScreenState.postValue(Event(ReservationDetailsScreenState.ActionIsInProgress))
        }
            .flatMap { sdk ->
                reservationPersister.getReservation(reservationId)
                    .flatMapSingle { reservation ->
                        reservationPersister.getReservationAttachments(reservationId)
                            .flatMap { attachments ->
                                when (val creditCardState = reservation.creditCardState) {
                                    // NotRequired and both CcIsOnFile cases start check-in without
                                    // payment data, the CcIsNotOnFile cases make no SDK call, and
                                    // a manual entry passes its token details.
                                    CreditCardState.NotRequired -> {
                                        logger.debug("Starting mobile check in")
                                        sdk.startMobileCheckIn(reservation.id, attachments)
                                            .andThen(Single.just(CheckinStartResult.CheckinStarted))
                                    }
                                    // No SDK call happens: the result tells the UI to collect a
                                    // card before retrying.
                                    CreditCardState.CcIsNotOnFileAndManualEntryAllowed,
                                    CreditCardState.CcIsNotOnFileAndManualEntryDenied -> {
                                        logger.debug("Credit card is needed for check-in but it is not set")
                                        Single.just(CheckinStartResult.CreditCardTokenIsNeeded)
                                    }
                                    CreditCardState.CcIsOnFileAndManualEntryAllowed,
                                    CreditCardState.CcIsOnFileAndManualEntryDenied -> {
                                        logger.debug("Starting mobile check in with credit card (credit card is in PMS)")
                                        sdk.startMobileCheckIn(reservation.id, attachments)
                                            .andThen(Single.just(CheckinStartResult.CheckinStarted))
                                    }
                                    is CreditCardState.ManualCcEntryIsSet -> {
                                        // The stored card token and its descriptive fields are
                                        // handed to the SDK as CreditCard payment information.
                                        logger.debug("Starting mobile check in with credit card token")
                                        sdk.startMobileCheckIn(
                                            reservation.id,
                                            attachments,
                                            AllatroMobileSdkWithRx.PaymentTypeInformation.CreditCard(
                                                creditCardState.cardToken,
                                                creditCardState.cardType,
                                                creditCardState.first6Digits,
                                                creditCardState.last4Digits,
                                                creditCardState.expirationMonth,
                                                creditCardState.expirationYear
                                            )
                                        )
                                            .andThen(Single.just(CheckinStartResult.CheckinStarted))
                                    }
                                }
                            }
                    }
            }.doOnError { error ->
                logger.error("Error during mobile check-in", error)
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // CheckinStartResult has exactly these two objects, so both results map to a
                    // screen state.
                    if (it == CheckinStartResult.CheckinStarted) {
                        mutableScreenState.value =
                            Event(ReservationDetailsScreenState.MobileCheckInIsInitiated)
                    } else if (it == CheckinStartResult.CreditCardTokenIsNeeded) {
                        mutableScreenState.value =
                            Event(ReservationDetailsScreenState.MobileCheckInCreditCardIsNeeded)
                    }
                },
                {
                    // Also reached when no reservation is cached, because flatMapSingle on an
                    // empty Maybe fails.
                    mutableScreenState.value =
                        Event(ReservationDetailsScreenState.MobileCheckInError)
                }).addTo(subscriptions)
    }

    /**
     * Refused requests post ExpeditedCheckInError synchronously and leave `subscriptions`
     * untouched. After the SDK succeeds, the attempt is persisted, so later reservation()
     * snapshots turn expeditedCheckInAllowed off. checkInWindow is passed as epoch milliseconds.
     */
    fun requestExpeditedCheckIn(reservationId: String, checkInWindow: Date, notes: String) {
        if (!isExpeditedCheckInAllowedNow()) {
            logger.error("Expedited check-in is not allowed now")
            mutableScreenState.value = Event(ReservationDetailsScreenState.ExpeditedCheckInError)
            return
        }
        // Clearing here also disposes an earlier expedited request, whose doOnDispose then resets
        // the in-progress flag.
        subscriptions.clear()
        iceAllatroGlue.sdk.flatMap { sdk ->
            sdk.requestExpeditedCheckIn(
                reservationId,
                notes,
                checkInWindow.time
            )
        }.subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .doOnSubscribe {
                // Set before the SDK call so that reservation() snapshots taken during the request
                // report checkInInProgress.
                expeditedCheckInIsInProgress.postValue(true)
                reservationPersister.saveShouldHideBreadcrumbs(true)
                mutableScreenState.postValue(Event(ReservationDetailsScreenState.ActionIsInProgress))
            }
            .doOnDispose { expeditedCheckInIsInProgress.postValue(false) }
            .flatMapCompletable { reservationPersister.saveExpeditedCheckInAttempt(reservationId) }
            .onTerminateDetach()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The flag is reset on the main thread on both success and error; doOnDispose
                // covers cancellation.
                expeditedCheckInIsInProgress.value = false
                mutableScreenState.value = Event(ReservationDetailsScreenState.ExpeditedCheckInSuccess)
            }, { e ->
                expeditedCheckInIsInProgress.value = false
                // Also reached if the SDK succeeded but saving the attempt failed, because
                // flatMapCompletable propagates that error.
                logger.error("Error during expedited check-in", e)
                mutableScreenState.value = Event(ReservationDetailsScreenState.ExpeditedCheckInError)
            }).addTo(subscriptions)
    }

    /**
     * Check-out supersedes any check-in, so the check-in observer is disposed first and the
     * check-out observer is started unless one is already running.
     */
    fun requestMobileCheckOut(reservationId: String) {
        mobileCheckInSubscription?.dispose()
        subscriptions.clear()
        mobileCheckOutSubscription?.let { subscription ->
            if (subscription.isDisposed) {
                observeMobileCheckOutState(reservationId)
            }
        } ?: observeMobileCheckOutState(reservationId)
        iceAllatroGlue.sdk
            .doOnSubscribe {
                reservationPersister.saveShouldHideBreadcrumbs(true)
                mutableScreenState.postValue(Event(ReservationDetailsScreenState.ActionIsInProgress))
            }
            .flatMap { sdk ->
                sdk
                    .startMobileCheckOut(reservationId)
                    .andThen(Single.just(ReservationDetailsScreenState.MobileCheckOutIsInitiated))
            }
            .doOnError { error ->
                logger.error("Error during mobile check-out", error)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                {
                    // The SDK only confirms that check-out started; later progress arrives through
                    // the check-out observer.
                    mutableScreenState.value = Event(it)
                },
                {
                    mutableScreenState.value =
                        Event(ReservationDetailsScreenState.MobileCheckOutError)
                }).addTo(subscriptions)
    }

    /**
     * Maps each distinct SDK task state to a screen state. It is not part of `subscriptions`, so
     * it keeps running until disposed. A stream error posts MobileCheckOutError and ends the
     * observer, which the next request or updateReservation restarts.
     */
    private fun observeMobileCheckOutState(reservationId: String) {
        mobileCheckOutSubscription?.dispose()
        mobileCheckOutSubscription = iceAllatroGlue.sdk.flatMapObservable { sdk ->
            reservationPersister.getReservation(reservationId)
                .filter { it.canCheckOut }
                .flatMapObservable { reservation ->
                    logger.debug("Observing mobile check-out state")
                    // Observation starts only when the cached reservation canCheckOut; otherwise
                    // the stream completes without emitting. distinctUntilChanged() drops only
                    // consecutive repeats, so a retried task shows its states again.
                    sdk.observeMobileCheckOutState(reservation.id)
                        .distinctUntilChanged()
                        .map { checkOutState ->
                            logger.info("Got new check-out state ${checkOutState}")
                            // NOT_STARTED and ERROR map to plain signals, while both in-progress
                            // states re-emit the reservation as checked in.
                            when (checkOutState) {
                                TaskState.NOT_STARTED -> ReservationDetailsScreenState.MobileCheckOutNotStarted
                                TaskState.IN_PROGRESS,
                                TaskState.IN_PROGRESS_FOR_LONG_TIME -> {
                                    // Mutates the reservation captured for this observer, so the
                                    // flag stays true on it for later emissions; the emitted state
                                    // also updates reservationStorage through the init source.
                                    reservation.run {
                                        checkOutInProgress = true
                                        ReservationDetailsScreenState.CheckedInReservationLoaded(
                                            this
                                        )
                                    }
                                }
                                TaskState.SUCCESS -> ReservationDetailsScreenState.MobileCheckOutSuccess
                                TaskState.ERROR -> ReservationDetailsScreenState.MobileCheckOutError
                            }
                        }
                        .flatMap { checkOutScreenState ->
                            if (checkOutScreenState == ReservationDetailsScreenState.MobileCheckOutSuccess) {
                                // On SUCCESS the cached reservation is rewritten as CHECKED_OUT
                                // before the success state is emitted, so a reload right after
                                // sees the new state; if that write fails, MobileCheckOutError is
                                // posted instead.
                                reservationPersister
                                    .updateReservation(
                                        reservation.copy(
                                            state = AllatroReservationState.CHECKED_OUT,
                                            checkOutInProgress = false
                                        )
                                    ).toSingleDefault(checkOutScreenState).toObservable()
                            } else {
                                Observable.just(checkOutScreenState)
                            }
                        }
                }
        }.doOnError { error ->
            logger.error("Error during mobile check-out", error)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                { mutableScreenState.value = Event(it) },
                { mutableScreenState.value = Event(ReservationDetailsScreenState.MobileCheckOutError) }
            )
    }

    /**
     * Check-in counterpart of observeMobileCheckOutState with the same lifetime, error and restart
     * rules.
     */
    private fun observeMobileCheckInState(reservationId: String) {
        mobileCheckInSubscription?.dispose()
        mobileCheckInSubscription = iceAllatroGlue.sdk.flatMapObservable { sdk ->
            reservationPersister.getReservation(reservationId)
                .filter { it.canCheckIn }
                .flatMapObservable { reservation ->
                    logger.debug("Observing mobile check-in state")
                    // Same rules as check-out: observed only when canCheckIn, and
                    // distinctUntilChanged() drops only consecutive repeats.
                    sdk.observeMobileCheckInState(reservation.id)
                        .distinctUntilChanged()
                        .map { checkInState ->
                            logger.info("Got new check-in state ${checkInState}")
                            when (checkInState) {
                                TaskState.NOT_STARTED -> ReservationDetailsScreenState.MobileCheckInNotStarted
                                TaskState.IN_PROGRESS,
                                TaskState.IN_PROGRESS_FOR_LONG_TIME -> {
                                    // While in progress, the reservation is re-emitted as reserved
                                    // with checkInInProgress set, mutating the captured object.
                                    reservation.run {
                                        checkInInProgress = true
                                        ReservationDetailsScreenState.ReservedReservationLoaded(
                                            this
                                        )
                                    }
                                }
                                TaskState.SUCCESS -> ReservationDetailsScreenState.MobileCheckInSuccess
                                TaskState.ERROR -> ReservationDetailsScreenState.MobileCheckInError
                            }
                        }
                        .flatMap { checkInScreenState ->
                            if (checkInScreenState == ReservationDetailsScreenState.MobileCheckInSuccess) {
                                // SUCCESS persists CHECKED_IN with the flag cleared before
                                // MobileCheckInSuccess reaches the screen.
                                reservationPersister
                                    .updateReservation(
                                        reservation.copy(
                                            state = AllatroReservationState.CHECKED_IN,
                                            checkInInProgress = false
                                        )
                                    ).toSingleDefault(checkInScreenState).toObservable()
                            } else {
                                Observable.just(checkInScreenState)
                            }
                        }
                }
        }.doOnError { error ->
            logger.error("Error during mobile check-in", error)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                { mutableScreenState.value = Event(it) },
                { mutableScreenState.value = Event(ReservationDetailsScreenState.MobileCheckInError) }
            )
    }

    /**
     * Makes sure both task observers run (a running one is left alone), then reloads from the
     * network with progress shown and no cache-first emission; pending requests in `subscriptions`
     * are not cleared.
     */
    fun updateReservation(reservationId: String) {
        mobileCheckInSubscription?.let {
            if (it.isDisposed) {
                observeMobileCheckInState(reservationId)
            }
        } ?: observeMobileCheckInState(reservationId)
        mobileCheckOutSubscription?.let {
            if (it.isDisposed) {
                observeMobileCheckOutState(reservationId)
            }
        } ?: observeMobileCheckOutState(reservationId)
        getReservationFromNetwork(reservationId)
    }

    /**
     * With startWithCache, the cached snapshot is emitted first and its failure is swallowed so
     * the network load still runs. If the network load fails, the cached snapshot is emitted
     * instead, so a cached reservation can reach the screen twice.
     */
    fun getReservationFromNetwork(
        reservationId: String,
        startWithCache: Boolean = false,
        showProgress: Boolean = true
    ) {
        Maybe.concat(
            if (startWithCache) {
                reservation(reservationId).compose(mapReservationOnScreenState)
                    .toMaybe().onErrorComplete()
            } else Maybe.empty(),
            updateAndPersistReservationFromNetwork(reservationId)
                .compose(mapReservationOnScreenState)
                .doOnSubscribe {
                    // For example, a first call with showProgress = true that fails leaves the
                    // flag set, so a later call with showProgress = false still posts
                    // ActionIsInProgress.
                    showReservationLoadProgress =
                        showReservationLoadProgress || showProgress
                    if (showReservationLoadProgress) {
                        mutableScreenState.postValue(
                            Event(ReservationDetailsScreenState.ActionIsInProgress)
                        )
                    }
                }.doOnSuccess {
                    // The flag is reset only on success; errors keep it set for the next load.
                    showReservationLoadProgress = false
                }.toMaybe()
        ).doOnError { error ->
            logger.error("Error during reservation forced update", error)
        }.onErrorResumeNext(
            getCachedReservationAndMapToScreenState(reservationId).toFlowable()
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                { mutableScreenState.value = Event(it) },
                {
                    // Reached only when the cache fallback fails as well; a reservation already on
                    // screen is kept instead of being replaced by the error.
                    if (reservationStorage.value == null) {
                        mutableScreenState.value =
                            Event(ReservationDetailsScreenState.ErrorSate)
                    }
                    logger.error("Error during reservation forced update", it)
                }
            ).addTo(subscriptions)
    }

    /**
     * Emits the cached snapshot without any progress state; with no cached reservation the error
     * is only logged.
     */
    fun getReservationFromCache(reservationId: String) {
        getCachedReservationAndMapToScreenState(reservationId)
            .subscribe(
                { mutableScreenState.value = Event(it) },
                {
                    logger.error("Error during reservation fetch", it)
                }
            ).addTo(subscriptions)
    }

    /**
     * Already moves work to io and delivery to the main thread, so it can be subscribed both on
     * its own and as the fallback in getReservationFromNetwork.
     */
    private fun getCachedReservationAndMapToScreenState(reservationId: String): Single<ReservationDetailsScreenState.ReservationLoaded> {
        return reservation(reservationId)
            .compose(mapReservationOnScreenState)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
    }

    /**
     * Runs key-status synchronization, whose errors are ignored, in parallel with fetching and
     * persisting the reservation, then rereads it through reservation() so the result includes the
     * persisted flags and SDK task states. A failed fetch or persist makes the whole Single fail.
     */
    private fun updateAndPersistReservationFromNetwork(reservationId: String): Single<Reservation> {
        return iceAllatroGlue.sdk.flatMap { sdk ->
            Completable.mergeArray(
                sdk.synchronizeKeyStatus(reservationId).onErrorComplete(),
                sdk.getReservationById(reservationId).flatMapCompletable { reservation ->
                    Completable.mergeArray(
                        reservationPersister.updateReservation(reservation),
                        Completable.defer {
                            // defer evaluates the state only when subscribed. Any state other than
                            // RESERVED, PRE_CHECKED_IN or PENDING deletes the ID verification
                            // files, ignoring errors: CHECKED_IN deletes them, PENDING keeps them.
                            if (reservation.state != AllatroReservationState.RESERVED
                                && reservation.state != AllatroReservationState.PRE_CHECKED_IN
                                && reservation.state != AllatroReservationState.PENDING
                            ) {
                                verificationStatePersister
                                    .deleteReservationFiles(reservationId).onErrorComplete()
                            } else Completable.complete()
                        }
                    )
                }).andThen(reservation(reservationId))
        }
    }

    /**
     * Stops only the two task observers; the current screen state and `subscriptions` are left as
     * they are. Because the observers are now disposed, the next request or updateReservation
     * restarts them.
     */
    fun resetScreenState() {
        mobileCheckInSubscription?.dispose()
        mobileCheckOutSubscription?.dispose()
    }

    /**
     * Once disposed, the CompositeDisposable immediately disposes anything added later, so late
     * requests do not outlive the view model.
     */
    override fun onCleared() {
        subscriptions.dispose()
        mobileCheckInSubscription?.dispose()
        mobileCheckOutSubscription?.dispose()
    }

    /**
     * PRE_CHECKED_IN maps to ReservedReservationLoaded, and CANCELED and ARCHIVED map to
     * CheckedOutReservationLoaded together with CHECKED_OUT.
     */
    private fun mapReservationToScreenState(reservation: Reservation) =
        when (reservation.state) {
            AllatroReservationState.RESERVED,
            AllatroReservationState.PRE_CHECKED_IN,
            AllatroReservationState.PENDING -> ReservationDetailsScreenState.ReservedReservationLoaded(
                reservation
            )
            AllatroReservationState.CHECKED_IN -> ReservationDetailsScreenState.CheckedInReservationLoaded(
                reservation
            )
            AllatroReservationState.CHECKED_OUT,
            AllatroReservationState.ARCHIVED,
            AllatroReservationState.CANCELED -> ReservationDetailsScreenState.CheckedOutReservationLoaded(
                reservation
            )
        }

    /**
     * Internal result of choosing the check-in path, turned into a screen state on the main
     * thread.
     */
    private sealed class CheckinStartResult {
        object CheckinStarted : CheckinStartResult()
        object CreditCardTokenIsNeeded : CheckinStartResult()
    }

    /**
     * Subclasses of ReservationLoaded carry a reservation and feed reservationStorage; the other
     * states are signals for the UI.
     */
    sealed class ReservationDetailsScreenState {
        abstract class ReservationLoaded(val reservation: Reservation) :
            ReservationDetailsScreenState() {
            /**
             * Printing a loaded state shows the reservation's own text.
             */
            override fun toString(): String {
                return reservation.toString()
            }
        }

        // Reservation loaded
        class CheckedInReservationLoaded(reservation: Reservation) :
            ReservationLoaded(reservation)

        class ReservedReservationLoaded(reservation: Reservation) :
            ReservationLoaded(reservation)

        class CheckedOutReservationLoaded(reservation: Reservation) :
            ReservationLoaded(reservation)

        // Mobile Check-in/Check-out states
        object ErrorSate : ReservationDetailsScreenState()
        /**
         * Posted when an action is subscribed and when a network load shows progress.
         */
        object ActionIsInProgress : ReservationDetailsScreenState()

        object MobileCheckInNotStarted : ReservationDetailsScreenState()
        object MobileCheckInIsInitiated : ReservationDetailsScreenState()
        object MobileCheckInCreditCardIsNeeded : ReservationDetailsScreenState()
        object MobileCheckInError : ReservationDetailsScreenState()
        object ExpeditedCheckInError : ReservationDetailsScreenState()
        object MobileCheckInSuccess : ReservationDetailsScreenState()
        object ExpeditedCheckInSuccess : ReservationDetailsScreenState()

        object MobileCheckOutNotStarted : ReservationDetailsScreenState()
        object MobileCheckOutIsInitiated : ReservationDetailsScreenState()
        object MobileCheckOutError : ReservationDetailsScreenState()
        object MobileCheckOutSuccess : ReservationDetailsScreenState()

        /**
         * Holds what the UI needs after key creation; roomNumber is an empty string when the
         * reservation has none.
         */
        data class KeyWasCreated(
            val reservationId: String,
            val isAssaAbloy: Boolean,
            val roomNumber: String
        ) : ReservationDetailsScreenState()

        /**
         * Posted when key creation fails and the refreshed reservation is not checked out, or when
         * that refresh fails as well.
         */
        object KeyCreationError : ReservationDetailsScreenState()
        /**
         * Posted when the refreshed reservation is CHECKED_OUT.
         */
        object KeyCreationErrorCheckedOut : ReservationDetailsScreenState()
        /**
         * Posted when the geofence check yields false, including a timeout, an error or the
         * absence of an acceptable location fix.
         */
        object KeyCreationErrorOutsideOfProperty : ReservationDetailsScreenState()
    }
}
