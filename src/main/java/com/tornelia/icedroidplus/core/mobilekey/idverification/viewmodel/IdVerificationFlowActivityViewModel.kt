/*
 * Decides which top-level screen the ID verification activity shows. When state first gains an
 * active observer and has no value yet, it reads the saved flow state from the persister and maps
 * it to a screen. After that, idVerificationAccepted and idVerificationStepsFinish move the screen
 * forward directly. Only acceptance writes to the persister, so finishing the steps changes the
 * screen without saving a new state.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class IdVerificationFlowActivityViewModel(
    application: Application,
    private val statePersister: IdVerificationFlowStatePersister
) : AndroidViewModel(application) {

    private val subscriptions = CompositeDisposable()

    private val mutableState = object : MutableLiveData<Event<IdVerificationActivityState>>() {
        // onActive runs whenever the observer count goes from zero to one. The null check loads
        // the saved state only while no screen has been set, so a returning observer keeps the
        // current screen.
        override fun onActive() {
            super.onActive()
            if (value == null) {
                startFlow()
            }
        }
    }

    val state: LiveData<Event<IdVerificationActivityState>> get() = mutableState

    private fun startFlow() {
        // Clearing first cancels any earlier load, so only the latest persister result sets the
        // screen.
        subscriptions.clear()
        statePersister.getState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { state ->
                mutableState.value = when (state) {
                    IdVerificationFlowStatePersister.IdVerificationFlowState.STEPS -> {
                        Event(IdVerificationActivityState.StepsScreen)
                    }
                    // A scan in progress or a finished result, successful or failed, all reopen
                    // the progress or result screen.
                    IdVerificationFlowStatePersister.IdVerificationFlowState.SCANNING_IN_PROGRESS,
                    IdVerificationFlowStatePersister.IdVerificationFlowState.RESULT_SUCCESS,
                    IdVerificationFlowStatePersister.IdVerificationFlowState.RESULT_FAIL -> {
                        Event(IdVerificationActivityState.ProgressOrResultScreen)
                    }
                    else -> Event(IdVerificationActivityState.LandingScreen)
                }
            }.addTo(subscriptions)
    }

    fun idVerificationAccepted() {
        mutableState.value = Event(IdVerificationActivityState.StepsScreen)
        // Saving STEPS makes a later startFlow open the steps screen again.
        statePersister.saveState(IdVerificationFlowStatePersister.IdVerificationFlowState.STEPS)
    }

    fun idVerificationStepsFinish() {
        mutableState.value = Event(IdVerificationActivityState.ProgressOrResultScreen)
    }

    override fun onCleared() {
        // dispose(), unlike clear(), also disposes anything added to subscriptions afterwards.
        subscriptions.dispose()
    }

    sealed class IdVerificationActivityState {
        object LandingScreen : IdVerificationActivityState()
        object StepsScreen : IdVerificationActivityState()
        object ProgressOrResultScreen : IdVerificationActivityState()
    }
}
