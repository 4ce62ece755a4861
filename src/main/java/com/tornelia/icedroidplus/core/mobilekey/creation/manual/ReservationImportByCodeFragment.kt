/*
 * Shows the shared import form for a confirmation number and a last name, and imports through the
 * SDK when the button is tapped. Empty fields and a reservation not found show an inline error. A
 * success hands its first reservation id to the host, and any failure goes to the host's
 * import-failed callback.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ReservationImportResult
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * Imports a reservation by its confirmation number and the guest's last name.
 */
class ReservationImportByCodeFragment : Fragment() {
    private val subscriptions = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflateImportForm(inflater, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setImportTexts("reservationImportByCodeTitle", "reservationImportCodeHint", "reservationImportLastNameHint", "reservationImportButton")
        view.findViewById<View>(R.id.importButton).setOnClickListener { import(view.input(R.id.firstInput), view.input(R.id.secondInput)) }
    }

    private fun import(confirmationNumber: String, lastName: String) {
        // Checked after trimming, so an input of only spaces counts as empty and no request is
        // sent.
        if (confirmationNumber.isEmpty() || lastName.isEmpty()) {
            requireView().showImportError(requireContext().getIceDescription("reservationImportFieldsMissing"))
            return
        }
        IceApp.get(requireContext()).iceAllatroGlue.sdk
            .flatMap { it.importReservation(confirmationNumber, lastName) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { requireView().showImportProgress(true) }
            .doFinally { view?.showImportProgress(false) }
            .subscribe({ result ->
                when (result) {
                    is ReservationImportResult.Success -> importListener.onReservationImported(result.reservationIds.first())
                    ReservationImportResult.ReservationNotFound ->
                        requireView().showImportError(requireContext().getIceDescription("reservationImportNotFound"))
                }
            }, { importListener.onReservationImportFailed() })
            .addTo(subscriptions)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear, not dispose, keeps the composite usable for a view this fragment creates again
        // when it comes back.
        subscriptions.clear()
    }
}
