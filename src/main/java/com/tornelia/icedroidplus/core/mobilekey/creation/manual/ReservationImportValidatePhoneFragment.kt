/*
 * Runs the two-step phone import on the shared form. In the phone step the first input takes the
 * number, which is kept in phoneNumber and sent for validation by SMS in the app's locale. When
 * the view model reports the user info, the form switches to the code step, where the first input
 * takes the code and the second the last name. codeSent tells the button which step it is in.
 * Every outcome arrives as a screen state: errors show inline, and imports and failures go to the
 * host listener.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneViewModel.ReservationImportScreenState
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription

/**
 * Imports the reservations of a phone number: first a code is sent to the phone, then the code
 * and the guest's last name import them.
 */
class ReservationImportValidatePhoneFragment : Fragment() {
    private var codeSent = false

    /**
     * The saved-state factory gives the model a SavedStateHandle, and the provider keeps one model
     * for this fragment across recreation.
     */
    private val viewModel by lazy {
        val application = requireActivity().application
        ViewModelProvider(this, object : AbstractSavedStateViewModelFactory(this, null) {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
                ReservationImportByPhoneViewModel(application, handle, IceApp.get(application).iceAllatroGlue.mobileKeyStatePersister) as T
        }).get(ReservationImportByPhoneViewModel::class.java)
    }

    /**
     * Kept from the phone step, because in the code step the first input holds the code, not the
     * number.
     */
    private var phoneNumber = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflateImportForm(inflater, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.importButton).setOnClickListener {
            // Each tap first clears the previous error.
            view.showImportError(null)
            if (!codeSent) {
                phoneNumber = view.input(R.id.firstInput)
                viewModel.validatePhoneNumber(phoneNumber, AllatroMobileSdkWithRx.PhoneValidationChannel.SMS, GlobalSettings.getInstance().locale)
            } else {
                viewModel.tryToImportReservation(phoneNumber, view.input(R.id.firstInput), view.input(R.id.secondInput))
            }
        }
        viewModel.screenState.observe(viewLifecycleOwner) { event ->
            val state = event.contentIfNotHandled ?: return@observe
            // The progress bar and the disabled button cover both the validation request and the
            // import request.
            view.showImportProgress(state == ReservationImportScreenState.PhoneValidationInProgress ||
                state == ReservationImportScreenState.ReservationImportInProgress)
            // UserInfoLoadedForPreFill moves to the code step with the confirmation number
            // prefilled as the code, or an empty field when it is null.
            when (state) {
                is ReservationImportScreenState.UserInfoLoadedForPreFill -> showCodeStep(state.confirmationNumber)
                is ReservationImportScreenState.PhoneValidationUnsuccessful ->
                    view.showImportError(requireContext().getIceDescription("reservationImportPhoneFailed"))
                is ReservationImportScreenState.ThereIsActiveReservation -> importListener.onReservationImported(state.reservationId)
                ReservationImportScreenState.ThereIsUpcomingReservation -> importListener.onUpcomingReservationImported()
                ReservationImportScreenState.NoReservationsFound ->
                    view.showImportError(requireContext().getIceDescription("reservationImportNotFound"))
                is ReservationImportScreenState.ReservationImportUnsuccessful -> importListener.onReservationImportFailed()
                else -> Unit
            }
        }
    }

    /** Shown again, the form starts at the phone step with the number entered before (not a restored code). */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // This also runs on first creation with a null bundle, so it is where the form gets its
        // initial texts. It runs after the EditText restored its own text, so the kept phone
        // number overwrites that text.
        showPhoneStep()
    }

    private fun showPhoneStep() {
        codeSent = false
        requireView().setImportTexts("reservationImportByPhoneTitle", "reservationImportPhoneHint", "reservationImportLastNameHint", "reservationImportSendCode")
        requireView().findViewById<EditText>(R.id.firstInput).setText(phoneNumber)
        requireView().findViewById<View>(R.id.secondInput).visibility = View.GONE
    }

    private fun showCodeStep(prefilledCode: String?) {
        codeSent = true
        requireView().setImportTexts("reservationImportByPhoneTitle", "reservationImportVerificationCodeHint", "reservationImportLastNameHint", "reservationImportButton")
        // The first input is reused for the code, and the last-name field appears for this step.
        requireView().findViewById<EditText>(R.id.firstInput).setText(prefilledCode.orEmpty())
        requireView().findViewById<View>(R.id.secondInput).visibility = View.VISIBLE
    }
}
