/*
 * Drives a two-step flow: checking a phone number through the SDK, then importing reservations by
 * phone number, confirmation number and last name. Each step gets the SDK from the application's
 * glue object and runs the call on the io scheduler. It pushes a progress state first, then either
 * a result state or a failure state, into one LiveData of Event-wrapped states on the main thread.
 * The confirmation number is kept in the SavedStateHandle so tryToPreFillFields can emit it again.
 * Reservations from a successful import are persisted before the screen state is picked from them.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneViewModel.ReservationImportScreenState.NoReservationsFound
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneViewModel.ReservationImportScreenState.PhoneValidationInProgress
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneViewModel.ReservationImportScreenState.PhoneValidationUnsuccessful
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneViewModel.ReservationImportScreenState.ReservationImportInProgress
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneViewModel.ReservationImportScreenState.ReservationImportUnsuccessful
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneViewModel.ReservationImportScreenState.ThereIsActiveReservation
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneViewModel.ReservationImportScreenState.ThereIsUpcomingReservation
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneViewModel.ReservationImportScreenState.UserInfoLoadedForPreFill
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class ReservationImportByPhoneViewModel(
    application: Application,
    private val handle: SavedStateHandle,
    private val persister: MobileKeyFlowStatePersister
) : AndroidViewModel(application) {

    /**
     * Holds every SDK subscription so onCleared can dispose any that are still running.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Every emission is wrapped in a new Event, and observers only see the read-only screenState
     * view.
     */
    private val _screenState = MutableLiveData<Event<ReservationImportScreenState>>()
    val screenState: LiveData<Event<ReservationImportScreenState>>
        get() = _screenState

    /**
     * Reads the key straight from the SavedStateHandle, so the state carries null when nothing was
     * stored or when phone validation cleared it.
     */
    fun tryToPreFillFields() {
        _screenState.value = Event(
            UserInfoLoadedForPreFill(
                confirmationNumber = handle[STATE_CONFIRMATION_NUMBER]
            )
        )
    }

    /**
     * Storing in the SavedStateHandle rather than a plain field lets the value survive process
     * recreation.
     */
    fun onFieldsUpdated(confirmationNumber: String?) {
        handle[STATE_CONFIRMATION_NUMBER] = confirmationNumber
    }

    fun validatePhoneNumber(
        phoneNumber: String,
        channel: AllatroMobileSdkWithRx.PhoneValidationChannel,
        locale: Locale
    ) {
        // Clears the stored confirmation number, so a later pre-fill after validating a phone
        // number emits null.
        onFieldsUpdated(confirmationNumber = null)
        IceApp.get(getApplication<Application>())
            .iceAllatroGlue
            .sdk
            .flatMap {
                // verifyPhoneNumber yields no value; its completion is mapped to
                // UserInfoLoadedForPreFill(null), which is the success signal for this step.
                it
                    .verifyPhoneNumber(
                        phoneNumber = phoneNumber,
                        channel = channel,
                        locale = locale
                    )
                    .toSingleDefault(UserInfoLoadedForPreFill(confirmationNumber = null))
            }
            .toFlowable()
            .cast(ReservationImportScreenState::class.java)
            .startWith(PhoneValidationInProgress)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                { _screenState.value = Event(it) },
                { _screenState.value = Event(PhoneValidationUnsuccessful(it.cause ?: it)) }
            )
            .addTo(subscriptions)
    }

    /**
     * Emits ReservationImportInProgress and then one of ThereIsActiveReservation,
     * ThereIsUpcomingReservation, NoReservationsFound or ReservationImportUnsuccessful.
     */
    fun tryToImportReservation(phoneNumber: String, confirmationNumber: String, lastName: String) {
        // Stores the confirmation number before the call, so it can be pre-filled again whether or
        // not the import succeeds.
        onFieldsUpdated(confirmationNumber = confirmationNumber)

        IceApp.get(getApplication<Application>())
            .iceAllatroGlue
            .sdk
            .flatMap {
                it
                    .tryToImportReservationByPhoneNumber(
                        phoneNumber = phoneNumber,
                        confirmationNumber = confirmationNumber,
                        lastName = lastName
                    )
                    .map { result ->
                        when (result) {
                            is AllatroMobileSdkWithRx.PhoneReservationImportResult.Success -> {
                                // Drops reservations whose state is outside
                                // ACCEPTED_RESERVATION_STATES. A success in which none of them
                                // match becomes an empty list and ends as NoReservationsFound.
                                result
                                    .reservationsWithDetails
                                    .filter { reservationWithDetails ->
                                        ACCEPTED_RESERVATION_STATES.contains(reservationWithDetails.state)
                                    }
                            }

                            AllatroMobileSdkWithRx.PhoneReservationImportResult.IllegalArguments -> {
                                // Throwing inside map turns the Single into an error, which
                                // reaches the error handler as ReservationImportUnsuccessful. This
                                // exception has no cause, so the exception itself is passed on.
                                throw RuntimeException("Reservation import is unsuccessful. Import result: $result")
                            }
                        }
                    }
                    .flatMap { reservations ->
                        if (reservations.isEmpty())
                            // An empty list skips persistence and goes straight on to pick the
                            // screen state.
                            Single.just(reservations)
                        else
                            persister
                                .persistReservations(reservations)
                                .andThen(Single.just(reservations))
                    }
                    .map { reservations ->
                        // Prefer a checked-in reservation, otherwise take the first one
                        val reservation =
                            reservations.firstOrNull { it.state == AllatroReservationState.CHECKED_IN }
                                ?: reservations.firstOrNull()
                        // An empty list gives a null reservation and falls to the else branch. For
                        // example, [RESERVED with canCheckIn false, CHECKED_IN] picks the
                        // CHECKED_IN entry and yields ThereIsActiveReservation with that entry's
                        // id.
                        when (reservation?.state) {
                            AllatroReservationState.RESERVED,
                            AllatroReservationState.PRE_CHECKED_IN -> {
                                // A RESERVED or PRE_CHECKED_IN reservation counts as active only
                                // when canCheckIn is true; otherwise it is reported as upcoming.
                                if (reservation.canCheckIn)
                                    ThereIsActiveReservation(reservationId = reservation.id)
                                else ThereIsUpcomingReservation
                            }

                            AllatroReservationState.CHECKED_IN -> {
                                ThereIsActiveReservation(reservationId = reservation.id)
                            }

                            else -> NoReservationsFound
                        }
                    }
            }
            .toFlowable()
            .startWith(ReservationImportInProgress)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                { _screenState.value = Event(it) },
                { _screenState.value = Event(ReservationImportUnsuccessful(it.cause ?: it)) }
            )
            .addTo(subscriptions)
    }

    override fun onCleared() {
        // Disposing cancels in-flight SDK chains, so no state is posted after the view model is
        // cleared.
        subscriptions.dispose()
    }

    /**
     * The full set of states the screen can receive, covering progress, failure and result for
     * each of the two steps.
     */
    sealed class ReservationImportScreenState {
        data class UserInfoLoadedForPreFill(val confirmationNumber: String?) : ReservationImportScreenState()
        object PhoneValidationInProgress : ReservationImportScreenState()
        data class PhoneValidationUnsuccessful(val error: Throwable) : ReservationImportScreenState()
        object ReservationImportInProgress : ReservationImportScreenState()
        data class ReservationImportUnsuccessful(val error: Throwable) : ReservationImportScreenState()
        object ThereIsUpcomingReservation : ReservationImportScreenState()
        object NoReservationsFound : ReservationImportScreenState()
        data class ThereIsActiveReservation(val reservationId: String) : ReservationImportScreenState()
    }

    companion object {
        /**
         * Key under which the confirmation number is kept in the SavedStateHandle.
         */
        private const val STATE_CONFIRMATION_NUMBER = "phone_confirmation_number"
        /**
         * Only reservations in one of these three states are persisted or considered when choosing
         * the screen state.
         */
        private val ACCEPTED_RESERVATION_STATES = setOf(
            AllatroReservationState.CHECKED_IN,
            AllatroReservationState.PRE_CHECKED_IN,
            AllatroReservationState.RESERVED
        )
    }
}
