/*
 * Manages the floating Mobile Key button and its optional lock selection menu for one activity.
 * `create` must run first: it configures the button and subscribes a pipeline that takes each
 * queued request, fetches the available locks on the main thread and hands them to that request,
 * one request at a time. `onMobileKeyButtonClick`, `refreshReservations` and `collapseAndHide`
 * only queue such requests, so their UI changes happen later, in the order they were queued.
 * `rfabHelper` is rebuilt on every refresh and is left null unless more than one lock exists.
 * `destroy` disposes the pipeline, so requests queued after it are never run.
 */
package com.tornelia.icedroidplus.core.mobilekey.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast

import androidx.core.view.ViewCompat

import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationLock
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.widget.RapidFloatingActionButtonPlus
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

/**
 * Contains common code related to handling RapidFloatingActionButton customized for MobileKey purposes.
 *
 * @property activity main iceActivity
 * @property mobileKeyButton button containing Mobile Key icon
 * @property rfabHelper helper holding button configuration (includes the RapidFloatingActionMenu) - remains null if user has only one key (and therefore only one floating button needed)
 */
class MobileKeyButtonHelper : RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener<ReservationLock> {

    companion object {
        /**
         * Used for the warning when no locks are found.
         */
        private const val TAG = "MobileKeyButtonHelper"
    }

    /**
     * Holds the lock pipeline subscription so that `destroy` can dispose it.
     */
    private val subscriptions = CompositeDisposable()

    private var activity: Activity? = null
    /**
     * Main-thread handler for the delayed menu collapse after a lock is chosen from the menu.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val theme = IceThemeUtils()

    /**
     * Stays null if neither onboarding helper returns a prompt; `refreshReservations` then shows
     * no tutorial.
     */
    private var mobileKeyTutorialView: MaterialTapTargetPrompt? = null

    private var rfabHelper: RapidFloatingActionHelper? = null
    private var mobileKeyButton: RapidFloatingActionButtonPlus? = null

    private var container: RapidFloatingActionLayout? = null
    /**
     * Selects which onboarding prompt is created and which persisted "already shown" flag is
     * checked.
     */
    private var offlineMode: Boolean = false

    // Every emitted consumer is handed the currently available locks; the requests are processed one after another.
    private val mobileKeySubject = PublishProcessor.create<Consumer<List<ReservationLock>>>()

    fun create(activity: Activity, offlineMode: Boolean, container: RapidFloatingActionLayout?) {
        this.offlineMode = offlineMode
        this.activity = activity
        this.container = container
        theme.loadStyle(activity)

        // If the container is null or has no such view, the button stays null and the pipeline
        // below is never subscribed. Items pushed into the processor then have no subscriber and
        // are dropped.
        mobileKeyButton = container?.findViewById(R.id.mobileKeyButton)
        mobileKeyButton?.apply {
            setOnClickListener {
                onMobileKeyButtonClick()
            }
            setNormalColor(theme.activeBgColor)
            setPressedColor(theme.pressedActiveBgColor)
            setButtonDrawable(getTintedKeyIcon(context, theme))
            build()

            mobileKeyTutorialView = if (offlineMode) {
                createMobileKeyOnboardingViewForOfflineModeIfRequired(activity, R.id.mobileKeyButton)
            } else {
                createMobileKeyOnboardingViewForMainScreenIfRequired(activity, R.id.mobileKeyButton)
            }

            // `concatMapSingle` waits for each lock fetch to finish before taking the next
            // request. `retry` resubscribes after an error, so the failed request is lost but
            // later ones are still handled.
            subscriptions.add(mobileKeySubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .concatMapSingle { it ->
                        activity.getAvailableLocks().doOnSuccess(it)
                    }
                    .doOnError { error ->
                        IceLogger.e("MainIceActivity", "Mobile key issue", error)
                    }
                    .retry()
                    .subscribe())
        }
    }

    fun destroy() {
        // Disposing the container also rules out adding new subscriptions to it, so calling
        // `create` again on this instance does not restart the pipeline.
        subscriptions.dispose()
        this.activity = null
    }

    private fun onMobileKeyButtonClick() {
        MobileKeyEventHandler.getInstance().onFloatingKeyTapped()
        mobileKeySubject.onNext(Consumer { reservations ->
            if (reservations.isEmpty()) {
                IceLogger.w(TAG, "Got no reservations with keys")
                Toast.makeText(activity, "Got no reservations with keys", Toast.LENGTH_LONG).show()
                // Queues a refresh behind this request, which hides the button because the list is
                // empty.
                refreshReservations()
            } else {
                // If reservation has one lock, it can start scanning directly
                // If it has more, just allow the user to choose
                if (reservations.size == 1) {
                    requireNotNull(activity).startLockScanning(reservations.first())
                } else {
                    // Does nothing when no menu was built, for example if a refresh has not yet
                    // run for the current locks.
                    rfabHelper?.toggleContent()
                }
            }
        })
    }

    @JvmOverloads
    fun refreshReservations(onTutorialShown: () -> Unit = {}) {
        mobileKeySubject.onNext(Consumer { reservations ->
            mobileKeyButton?.let { mobileKeyBtn ->
                rfabHelper?.collapseContent()
                // Cleared before rebuilding so that a menu for an earlier lock list is never
                // reused.
                rfabHelper = null
                if (reservations.isEmpty()) {
                    mobileKeyBtn.visibility = View.GONE
                } else {

                    // The created event fires only when the button changes from hidden to visible,
                    // not on every refresh.
                    if (mobileKeyBtn.visibility != View.VISIBLE) {
                        MobileKeyEventHandler.getInstance().onFloatingKeyCreated()

                        mobileKeyBtn.visibility = View.VISIBLE
                    }

                    if (reservations.size > 1) {
                        val newRfabHelper = requireNotNull(activity).setupMobileKeySelectionMenu(this,
                                reservations,
                                requireNotNull(container),
                                mobileKeyBtn)

                        // The last child of the layout gets half the elevation of the button
                        val rfal = newRfabHelper.obtainRFALayout()
                        // Example: a button elevation of 6 gives the layout's last child an
                        // elevation of 3.
                        ViewCompat.setElevation(rfal.getChildAt(rfal.childCount - 1),
                                ViewCompat.getElevation(mobileKeyBtn) / 2)

                        rfabHelper = newRfabHelper
                    }

                    mobileKeyTutorialView?.let { tutorial ->
                        val persister: MobileKeyFlowStatePersister = IceApp.get(requireNotNull(activity))
                                .iceAllatroGlue.mobileKeyStatePersister
                        // `&&` binds tighter than `||`. In offline mode only the offline flag
                        // counts, and otherwise only the main-screen flag does. Example:
                        // offlineMode false and the main-screen flag false gives true, so the
                        // tutorial is shown.
                        if (offlineMode && !persister.onboardingIsShownForOfflineMode || !offlineMode && !persister.onboardingIsShownForMainScreen) {
                            tutorial.show()
                            // Runs only when the tutorial is shown. It runs inside the queued
                            // request, so it runs after `refreshReservations` has returned.
                            onTutorialShown()
                        }
                    }
                }
                mobileKeyBtn.build()
            }
        })
    }

    fun collapseAndHide() {
        // Queued like the other requests, so it takes effect only after any earlier queued request
        // and a fresh lock fetch.
        mobileKeySubject.onNext(Consumer {
            rfabHelper?.collapseContent()
            rfabHelper = null
            mobileKeyButton?.visibility = View.GONE
        })
    }

    /**
     * Collapses the menu and ends the animation of the floating action button
     */
    fun collapseWithoutAnimation() {
        // Unlike `collapseAndHide`, this acts at once and keeps the button visible.
        rfabHelper?.collapseContent()
        mobileKeyButton?.endAnimation()
    }

    /**
     * This is the expected place to close the floating button menu
     *
     * @return true if the menu was expanded and response from this callback should be interpreted as 'back press done'
     */
    fun onBackPressed(): Boolean {
        // The `return` inside `run` leaves `onBackPressed` itself, so the menu is collapsed and
        // `true` is returned only when it was expanded.
        rfabHelper?.run {
            if (obtainRFALayout().isExpanded) {
                collapseContent()
                return true
            }
        }
        return false
    }

    override fun onRFACItemLabelClick(position: Int, item: RFACLabelItem<ReservationLock>) {
        // The item wrapper carries the chosen lock; a null wrapper or a destroyed helper throws
        // here.
        requireNotNull(activity).startLockScanning(requireNotNull(item.wrapper))
        // The menu is closed only after the platform double-tap timeout, so scanning starts first.
        // The collapse is posted even if the helper is destroyed meanwhile.
        handler.postDelayed({ collapseWithoutAnimation() },
                ViewConfiguration.getDoubleTapTimeout().toLong())
    }

    override fun onRFACItemIconClick(position: Int, item: RFACLabelItem<ReservationLock>) {
        // Same path as a label click.
        requireNotNull(activity).startLockScanning(requireNotNull(item.wrapper))
        handler.postDelayed({ collapseWithoutAnimation() },
                ViewConfiguration.getDoubleTapTimeout().toLong())
    }

    fun onConfigurationChanged() {
        // Only an open prompt is dismissed. The next refresh can show it again while the persisted
        // flag is still unset.
        dismissPromptIfShowing()
    }

    private fun dismissPromptIfShowing() {
        mobileKeyTutorialView?.run {
            // Prompts in any other state are left alone.
            if (state == MaterialTapTargetPrompt.STATE_REVEALING
                    || state == MaterialTapTargetPrompt.STATE_REVEALED) {
                dismiss()
            }
        }
    }

}
