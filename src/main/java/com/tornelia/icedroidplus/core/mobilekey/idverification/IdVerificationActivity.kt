/*
 * Hosts one reservation's ID verification in three areas: a landing panel, a fragment container
 * for the photo steps, and a result panel. The flow view model's state events decide which area is
 * shown. The steps view model's selfieStep and finished values move the user from the document
 * photo to the selfie, and then hand control back to the flow view model. Both view models and the
 * state persister are built lazily from the reservation ID in the intent, so the activity must be
 * started with that extra.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationDocumentPhotoFragment
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationSelfPhotoFragment
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationTempFragment
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister.IdVerificationFlowState
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationFlowActivityViewModel
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationFlowActivityViewModel.IdVerificationActivityState
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationStepsViewModel

/**
 * The ID verification of one reservation (EXTRA_RESERVATION_ID): what it is and the guest's
 * consent, then the document's photo and the selfie, then the outcome of the checks.
 */
class IdVerificationActivity : AppCompatActivity(), IdVerificationFlow, IdVerificationTempFragment.IdVerificationTempFragmentListener {
    override val shouldUseAcuant = false

    /**
     * The extra is read again on each access, and the !! throws if the activity was started
     * without EXTRA_RESERVATION_ID; the companion's intent() always sets it.
     */
    private val reservationId: String get() = intent.getStringExtra(EXTRA_RESERVATION_ID)!!
    private val statePersister by lazy { IdVerificationFlowStatePersister(application, reservationId) }

    /**
     * A custom factory is needed because this view model takes the persister in its constructor;
     * the provider calls create only when this activity has no instance yet, so the existing one
     * survives rotation.
     */
    private val flowViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                IdVerificationFlowActivityViewModel(application, statePersister) as T
        }).get(IdVerificationFlowActivityViewModel::class.java)
    }

    /**
     * The activity's default factory passes the intent extras into the SavedStateHandle, which is
     * how IdVerificationStepsViewModel reads the same reservation ID.
     */
    private val stepsViewModel by lazy { ViewModelProvider(this).get(IdVerificationStepsViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_verification)
        // Texts come from getIceDescription under these node names, not from string resources.
        text(R.id.landingTitle, "landingTitle")
        text(R.id.landingDescription, "landingDescription")
        text(R.id.acceptButton, "landingAcceptButton")
        // Accepting only informs the flow view model; the screen changes when its next state event
        // reaches show().
        findViewById<View>(R.id.acceptButton).setOnClickListener { flowViewModel.idVerificationAccepted() }
        findViewById<View>(R.id.testSettingsButton).setOnClickListener { showStep(IdVerificationTempFragment()) }
        // Only states that contentIfNotHandled returns reach show(); a null result is skipped.
        flowViewModel.state.observe(this) { event -> event.contentIfNotHandled?.let { show(it) } }
        stepsViewModel.selfieStep.observe(this) { selfie ->
            // The document step stays on the back stack, so its progress overlay is hidden here.
            if (selfie) {
                showProgress(false)
                showStep(IdVerificationSelfPhotoFragment())
            }
        }
        // LiveData notifies on every assignment, even of the same value, so this can run more than
        // once per verification.
        stepsViewModel.finished.observe(this) { finished -> if (finished) flowViewModel.idVerificationStepsFinish() }
    }

    private fun show(state: IdVerificationActivityState) {
        // Landing and result are each visible only in their own state; any other state hides both.
        findViewById<View>(R.id.landing).visibility = if (state == IdVerificationActivityState.LandingScreen) View.VISIBLE else View.GONE
        findViewById<View>(R.id.result).visibility = if (state == IdVerificationActivityState.ProgressOrResultScreen) View.VISIBLE else View.GONE
        when (state) {
            // If the selfie step is already active, a repeated StepsScreen event does not push the
            // document step over it.
            IdVerificationActivityState.StepsScreen -> if (stepsViewModel.selfieStep.value != true) showStep(IdVerificationDocumentPhotoFragment())
            IdVerificationActivityState.ProgressOrResultScreen -> {
                // Removes the current step so it no longer sits over the result panel.
                supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.let {
                    supportFragmentManager.beginTransaction().remove(it).commit()
                }
                // Reads SharedPreferences synchronously on the main thread; any state other than
                // success or fail, such as SCANNING_IN_PROGRESS, gets the in-progress text.
                val result = statePersister.getState().blockingGet()
                showProgress(result == IdVerificationFlowState.SCANNING_IN_PROGRESS)
                text(R.id.result, when (result) {
                    IdVerificationFlowState.RESULT_SUCCESS -> "resultSuccess"
                    IdVerificationFlowState.RESULT_FAIL -> "resultFail"
                    else -> "resultInProgress"
                })
            }
            else -> Unit
        }
    }

    private fun showStep(step: Fragment) {
        // Every step goes on the back stack, so Back returns to the previous step, and
        // configured() can pop the settings fragment.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, step).addToBackStack(null).commit()
    }

    private fun text(view: Int, node: String) {
        findViewById<TextView>(view).text = getIceDescription(this, node)
    }

    /**
     * The interface's default null text clears any earlier progress message.
     */
    override fun showProgress(show: Boolean, text: String?) {
        findViewById<View>(R.id.progress).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.progressText).text = text
    }

    override fun configured() {
        supportFragmentManager.popBackStack()
    }

    companion object {
        const val EXTRA_RESERVATION_ID = "reservation_id"

        fun intent(context: Context, reservationId: String): Intent =
            Intent(context, IdVerificationActivity::class.java).putExtra(EXTRA_RESERVATION_ID, reservationId)
    }
}
