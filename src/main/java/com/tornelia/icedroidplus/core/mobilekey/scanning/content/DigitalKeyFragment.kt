package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.KeyActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * The digital key of the reservation the key screen was opened for: it looks for the lock and
 * shows how each opening went, until the guest leaves the screen. "Open" looks again.
 */
class DigitalKeyFragment : Fragment(R.layout.fragment_digital_key) {
    private val subscriptions = CompositeDisposable()
    private var key: DigitalKeyWithRx? = null
    private val reservationId: String get() = requireActivity().intent.getStringExtra(KeyActivity.EXTRA_RESERVATION_ID)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.openButton).setOnClickListener { scan() }
    }

    override fun onStart() {
        super.onStart()
        scan()
    }

    override fun onStop() {
        super.onStop()
        subscriptions.clear()
        key?.stopScanning()
        key = null
    }

    private fun scan() {
        subscriptions.clear()
        status(R.string.key_scanning)
        val glue = IceApp.get(requireContext()).iceAllatroGlue
        glue.sdk.flatMap { it.getDigitalKey(reservationId) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapObservable { digitalKey ->
                key = digitalKey
                digitalKey.startScanning()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ status(if (it == UnlockResult.UNLOCK_SUCCESS) R.string.key_opened else R.string.key_not_opened) }, {
                glue.logger.error("Lock opening failed", it)
                status(R.string.key_not_opened)
            })
            .addTo(subscriptions)
    }

    private fun status(text: Int) {
        view?.findViewById<TextView>(R.id.keyStatus)?.setText(text)
    }
}
