/*
 * Finds the digital key for the reservation named in the host activity's intent and scans for its
 * lock until the fragment stops. The SDK is reached on the io scheduler. The scan runs on the main
 * thread, and each unlock result replaces the status text. Every chain goes into one shared
 * container, which is cleared before each new scan, so only the latest chain can update the view.
 * A timeout tears the scan down and puts the paused screen into its child container. That screen
 * calls back through the listener attached in onCreate to close itself or to scan again.
 */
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
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The digital key of the reservation the key screen was opened for: it looks for the lock and
 * shows how each opening went. When no lock has answered for LOCK_SCANNING_TIMEOUT_SECONDS, it
 * stops looking and shows the scanning-paused screen, whose button looks again. "Open" looks again.
 */
class DigitalKeyFragment : Fragment(R.layout.fragment_digital_key), MobileKeyInfoScreen.MobileKeyInfoScreenListener {
    /**
     * Cleared rather than disposed, so the same container takes the next scan's chain.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * The key of the running scan, if any: stopScanning stops it and drops it.
     */
    private var key: DigitalKeyWithRx? = null
    /**
     * The !! throws when the intent carries no reservation id.
     */
    private val reservationId: String get() = requireActivity().intent.getStringExtra(KeyActivity.EXTRA_RESERVATION_ID)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each MobileKeyInfoScreen attached to the child manager from here on reports to this
        // fragment; other fragments are skipped by the safe cast.
        childFragmentManager.addFragmentOnAttachListener { _, screen -> (screen as? MobileKeyInfoScreen)?.setListener(this) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.openButton).setOnClickListener { scan() }
    }

    override fun onStart() {
        super.onStart()
        // While the paused screen is shown, returning to the foreground does not scan; the guest
        // restarts from that screen.
        if (childFragmentManager.findFragmentById(R.id.lockScanningPausedRoot) == null) scan()
    }

    override fun onStop() {
        super.onStop()
        // Scanning never outlives visibility: onStart starts it again.
        stopScanning()
    }

    private fun stopScanning() {
        // Subscriptions go first, so a late result or timeout can no longer reach the view.
        subscriptions.clear()
        key?.stopScanning()
        key = null
    }

    private fun scan() {
        // Repeated taps on Open replace the running chain rather than adding another.
        subscriptions.clear()
        status(R.string.key_scanning)
        val glue = IceApp.get(requireContext()).iceAllatroGlue
        // The reservation id is read here, on the main thread, before subscribeOn moves the SDK
        // work to io.
        glue.sdk.flatMap { it.getDigitalKey(reservationId) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapObservable { digitalKey ->
                key = digitalKey
                // The timeout covers the first result and each gap after it: results at 10 s and
                // 35 s keep scanning, silence until 65 s raises TimeoutException.
                digitalKey.startScanning().timeout(LOCK_SCANNING_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ status(if (it == UnlockResult.UNLOCK_SUCCESS) R.string.key_opened else R.string.key_not_opened) }, {
                // A timeout is not logged and ends in the paused screen.
                if (it is TimeoutException) {
                    pauseScanning()
                } else {
                    // Any other error ends the chain; scanning resumes only through Open or the
                    // next onStart.
                    glue.logger.error("Lock opening failed", it)
                    status(R.string.key_not_opened)
                }
            })
            .addTo(subscriptions)
    }

    private fun pauseScanning() {
        stopScanning()
        // The paused title replaces the status text until the next scan sets it again.
        view?.findViewById<TextView>(R.id.keyStatus)?.text = requireContext().getIceDescription("lockscanningPausedTitle")
        // commitAllowingStateLoss lets the transaction run even after state has been saved; the
        // change is then not kept in that state.
        childFragmentManager.beginTransaction()
            .replace(R.id.lockScanningPausedRoot, MobileKeyInfoScreen.createLockScanningTimeoutFragment())
            .commitAllowingStateLoss()
    }

    private fun closePausedScreen() {
        childFragmentManager.findFragmentById(R.id.lockScanningPausedRoot)?.let {
            childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    /**
     * Closing the paused screen alone starts no scan.
     */
    override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) = closePausedScreen()

    override fun infoScreenOnAction(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
        closePausedScreen()
        scan()
    }

    private fun status(text: Int) {
        // Does nothing once the view is gone.
        view?.findViewById<TextView>(R.id.keyStatus)?.setText(text)
    }

    companion object {
        /** How long the key looks for a lock that does not answer before scanning pauses. */
        const val LOCK_SCANNING_TIMEOUT_SECONDS = 30L
    }
}
