/*
 * Gives the main screens their mobile-key entry points. getAvailableLocks reads the stored
 * reservations, asks the SDK which keys are on this device, and keeps the locks of those.
 * setupMobileKeySelectionMenu turns such a list into floating-button items, and startLockScanning
 * opens the key screen for the chosen lock. The two onboarding functions share onboardingPrompt.
 * It builds a prompt only while the persister's flag is unset and sets the flag once the prompt is
 * revealed.
 */
package com.tornelia.icedroidplus.core.mobilekey.util

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.KeyActivity
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationLock
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.widget.RapidFloatingActionButtonPlus
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

/**
 * The locks the guest can open: those of the stored reservations whose digital key is on this
 * device.
 */
fun Activity.getAvailableLocks(): Single<List<ReservationLock>> {
    // The app-wide glue supplies both the persister and, through the transformer, the SDK.
    val glue = IceApp.get(this).iceAllatroGlue
    // Example: three stored reservations, one with a key on this device, give a list of one lock.
    // The work runs on io, and the list arrives on the main thread.
    return glue.mobileKeyStatePersister.allReservations
        .compose(fetchKeyStatusForReservations(glue))
        .map { reservations -> reservations.filter { it.keyCreated }.map { ReservationLock(it.id, it.roomNumber) } }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/** Opens the key screen for the lock. */
fun Activity.startLockScanning(lock: ReservationLock) = startActivity(KeyActivity.intent(this, lock.reservationId))

/** The floating button's menu: one item per lock, labelled with its room. */
fun Activity.setupMobileKeySelectionMenu(
    listener: RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener<ReservationLock>,
    locks: List<ReservationLock>,
    container: RapidFloatingActionLayout,
    button: RapidFloatingActionButtonPlus
): RapidFloatingActionHelper {
    val theme = IceThemeUtils(this)
    val content = RapidFloatingActionContentLabelList(this)
    content.setOnRapidFloatingActionContentLabelListListener(listener)
    // Items keep the order of locks, and a lock without a room number is labelled with its
    // reservation id.
    content.setItems(locks.map { lock ->
        RFACLabelItem<ReservationLock>()
            .setLabel(lock.roomNumber ?: lock.reservationId)
            .setDrawable(getTintedKeyIcon(this, theme))
            .setIconNormalColor(theme.activeBgColor)
            .setIconPressedColor(theme.pressedActiveBgColor)
            .setWrapper(lock)
    })
    // build ties the content, the container and the button together; the returned helper is what
    // the caller keeps.
    return RapidFloatingActionHelper(this, container, button, content).build()
}

/** The key icon in the theme's text colour on the active colour. */
fun getTintedKeyIcon(context: Context, theme: IceThemeUtils): Drawable =
    DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_key)!!.mutate()).apply {
        // The drawable is mutated before tinting, so the tint stays on this copy and not on other
        // uses of ic_key.
        DrawableCompat.setTint(this, theme.activeBgFontColor)
    }

/**
 * Uses the text nodes onboardingMainScreenTitle and onboardingMainScreenDescription and the main
 * screen's shown flag.
 */
fun createMobileKeyOnboardingViewForMainScreenIfRequired(activity: Activity, target: Int): MaterialTapTargetPrompt? =
    onboardingPrompt(activity, target, "onboardingMainScreen", { it.onboardingIsShownForMainScreen }) {
        it.saveOnboardingIsShownForMainScreen(true)
    }

/**
 * Uses the onboardingOfflineMode text nodes and its own flag, independent of the main screen's.
 */
fun createMobileKeyOnboardingViewForOfflineModeIfRequired(activity: Activity, target: Int): MaterialTapTargetPrompt? =
    onboardingPrompt(activity, target, "onboardingOfflineMode", { it.onboardingIsShownForOfflineMode }) {
        it.saveOnboardingIsShownForOfflineMode(true)
    }

/**
 * The prompt that points the guest at the key button, until it has been shown once; showing it
 * records that.
 */
private fun onboardingPrompt(
    activity: Activity,
    target: Int,
    textNode: String,
    isShown: (com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister) -> Boolean,
    recordShown: (com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister) -> Unit
): MaterialTapTargetPrompt? {
    val persister = IceApp.get(activity).iceAllatroGlue.mobileKeyStatePersister
    // Null once shown; callers must handle a null prompt.
    if (isShown(persister)) return null
    // create builds the prompt without showing it. The flag is set only on STATE_REVEALED, so a
    // prompt never shown, or dismissed before it is revealed, is offered again.
    return MaterialTapTargetPrompt.Builder(activity)
        .setTarget(target)
        .setPrimaryText(activity.getIceDescription("${textNode}Title"))
        .setSecondaryText(activity.getIceDescription("${textNode}Description"))
        .setBackgroundColour(IceThemeUtils(activity).activeBgColor)
        .setPromptStateChangeListener { _, state ->
            if (state == MaterialTapTargetPrompt.STATE_REVEALED) recordShown(persister)
        }
        .create()
}
