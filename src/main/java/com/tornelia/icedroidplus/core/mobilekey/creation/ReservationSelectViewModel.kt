/*
 * Loads the reservations a user can pick from for a mobile key and reports screen states through
 * LiveData. observeReservationsList reads the persisted reservations. If none are stored, it first
 * fetches active reservations from the SDK, syncs each one's key status and replaces the stored
 * list. It then follows the persister's observed stream, runs each list through
 * fetchKeyStatusForReservations, and posts the list plus an empty or loaded state.
 * loadRemoteReservations does the same fetch and replace on demand. Work runs on the io scheduler,
 * results arrive on the main thread, and onCleared disposes both kinds of subscription.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.application.IceAllatroGlue
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import com.tornelia.icedroidplus.core.mobilekey.util.fetchKeyStatusForReservations
import com.allatro.android.logger.Logger
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class ReservationSelectViewModel(
        application: Application,
        private val persister: MobileKeyFlowStatePersister,
        private val logger: Logger
) : AndroidViewModel(application) {

    /**
     * This is looked up through IceApp.get on every access rather than cached.
     */
    private val iceAllatroGlue: IceAllatroGlue
        get() = IceApp.get(getApplication()).getIceAllatroGlue()

    /**
     * Collects every refresh started by loadRemoteReservations, so repeated calls add
     * subscriptions rather than replacing earlier ones.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Only one local observation is kept; observeReservationsList disposes the previous one before
     * starting another.
     */
    private var localReservationsSubscription: Disposable? = null

    private val reservationsLiveData = MutableLiveData<List<Reservation>>()
    private val mutableReservationSelectState = MutableLiveData<Event<ReservationSelectScreenState>>()
    val reservationSelectState: LiveData<Event<ReservationSelectScreenState>> = mutableReservationSelectState

    fun loadRemoteReservations() {
        iceAllatroGlue.sdk.flatMapCompletable { allatro ->
            allatro.activeReservationsList.flatMapCompletable { reservations ->
                reservations.map {
                    // onErrorComplete turns a failed key sync into completion, so the merge still
                    // reaches replaceReservations. With three reservations and one failing sync,
                    // all three are still persisted.
                    allatro.synchronizeKeyStatus(it.id).onErrorComplete()
                }.let {
                    // mergeArray runs the syncs concurrently and completes once all finish; with
                    // no reservations it completes at once and an empty list is persisted.
                    Completable.mergeArray(*it.toTypedArray())
                }.andThen(
                    persister.replaceReservations(reservations)
                )
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // postValue can be called from any thread, so the loading state is set on
                // whichever thread delivers the subscription.
                mutableReservationSelectState.postValue(
                    Event(
                        ReservationSelectScreenState.LoadingReservationList
                    )
                )
            }
            .subscribe({
                // Success only logs and sets no screen state here.
                logger.debug("Force refresh reservations list")
            }, { err ->
                logger.error("Error during reservation fetch", err)
                // Reports the wrapped cause when there is one, otherwise the error itself.
                mutableReservationSelectState.value = Event(
                    ReservationSelectScreenState.ReservationsLoadError(err.cause ?: err)
                )
            }
            ).addTo(subscriptions)
    }

    fun observeReservationsList(): LiveData<List<Reservation>> {
        localReservationsSubscription?.dispose()
        localReservationsSubscription = persister.allReservations
            .flatMapMaybe { localReservations ->
                // Nothing stored locally: fetch from the SDK and persist, errors are logged and swallowed
                if (localReservations.isEmpty()) {
                    // A failure here is logged and becomes an empty Maybe, so the stream goes on
                    // to the observed reservations instead of ending with ReservationsLoadError. A
                    // Completable turned into a Maybe emits no list, so this branch only persists.
                    iceAllatroGlue.sdk.flatMapMaybe { allatro ->
                        allatro.activeReservationsList.flatMapCompletable { reservations ->
                            reservations.map {
                                allatro.synchronizeKeyStatus(it.id).onErrorComplete()
                            }.let {
                                Completable.mergeArray(*it.toTypedArray())
                            }.andThen(
                                persister.replaceReservations(reservations)
                            )
                        }.toMaybe<List<Reservation>>()
                    }.doOnError {
                        logger.error("Error during reservation fetch", it)
                    }.onErrorComplete()
                } else {
                    // Stored reservations become the first emitted list.
                    Maybe.just(localReservations)
                }
            }.toFlowable()
            .concatWith(persister.observeAllReservations())
            .concatMapSingle { r -> Single.just(r).compose(fetchKeyStatusForReservations(iceAllatroGlue))
            }
            .map {
                // map runs before observeOn, off the main thread, which is why postValue is used;
                // the list goes to reservationsLiveData and only the state continues downstream.
                reservationsLiveData.postValue(it)
                if (it.isEmpty()) ReservationSelectScreenState.ReservationListEmpty
                else ReservationSelectScreenState.ReservationListLoaded
            }
            .cast(ReservationSelectScreenState::class.java)
            .startWith(ReservationSelectScreenState.LoadingReservationList)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mutableReservationSelectState.value = Event(it)
            }, { err ->
                logger.error("Error during reservation fetch", err)
                mutableReservationSelectState.value = Event(
                    ReservationSelectScreenState.ReservationsLoadError(err.cause ?: err)
                )
            })
        // The same LiveData is returned on every call; only the subscription feeding it is
        // replaced.
        return reservationsLiveData
    }

    override fun onCleared() {
        // Both the local observation and all refresh subscriptions are disposed, so no callback
        // sets state after the ViewModel is cleared.
        localReservationsSubscription?.dispose()
        subscriptions.dispose()
    }

    sealed class ReservationSelectScreenState {
        object LoadingReservationList : ReservationSelectScreenState()
        object ReservationListLoaded : ReservationSelectScreenState()
        object ReservationListEmpty : ReservationSelectScreenState()
        /**
         * Carries the error shown to the screen, unwrapped to its cause where one exists.
         */
        data class ReservationsLoadError(val error: Throwable) : ReservationSelectScreenState()
    }
}
