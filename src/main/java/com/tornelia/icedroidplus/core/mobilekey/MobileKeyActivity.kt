/*
 * Drives the phone key flow as one activity that swaps fragments in a single container and answers
 * the screens' listener callbacks. onCreate picks the first screen. Root screens (sign-in,
 * invitation, the reservation list) replace without a back-stack entry, while details, import,
 * card and info screens are stacked so that popping returns to the screen beneath. Opening a
 * reservation first reloads it through the SDK and stores it before its details show. A created
 * key's reservation is held in keyReservationId until the success screen's action starts
 * KeyActivity for it.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.creation.AccountWebViewFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.AuthDeepLinkFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.CreditCardFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationSelectFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportControllerFragment
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportControllerFragmentListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * The phone's key flow: sign-in (or a deep-link invitation), the reservation list, import, a
 * reservation's details with check-in, card and key, and the info screens in between.
 */
class MobileKeyActivity : BaseKeyActivity(),
    AccountWebViewFragment.AccountWebViewFragmentListener,
    AuthDeepLinkFragment.AuthDeepLinkFragmentListener,
    ReservationSelectFragment.ReservationSelectFragmentListener,
    ReservationImportControllerFragmentListener,
    ReservationDetailsFragment.ReservationDetailsListener,
    MobileKeyInfoScreen.MobileKeyInfoScreenListener {

    /**
     * Holds the openReservation requests. It is disposed in onDestroy, so a result that arrives
     * after the activity is gone shows no screen.
     */
    private val subscriptions = CompositeDisposable()
    private val glue get() = IceApp.get(this).iceAllatroGlue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_key)
        // A recreated activity keeps the fragments the manager restored, and choosing a first
        // screen again would replace them.
        if (savedInstanceState != null) return
        val invitation = intent.data
        val token = invitation?.getQueryParameter(DEEP_LINK_TOKEN)
        val inviteCode = invitation?.getQueryParameter(DEEP_LINK_INVITE_CODE)
        // An invitation link needs both query parameters. A link with only a token, for example,
        // falls through to the saved access token check and then to the login page.
        when {
            token != null && inviteCode != null -> show(AuthDeepLinkFragment.buildFragmentForAuthDeeplink(token, inviteCode), false)
            glue.credentialsProvider.getAccessToken() != null -> show(ReservationSelectFragment(), false)
            else -> show(AccountWebViewFragment.buildFragmentForLogin(), false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.dispose()
    }

    /**
     * Back-stack entries are unnamed, so each popBackStack() in this class undoes exactly the most
     * recently stacked screen.
     */
    private fun show(screen: Fragment, addToBackStack: Boolean = true) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, screen).apply {
            if (addToBackStack) addToBackStack(null)
        }.commit()
    }

    /** Stores the reservation as the back end has it now, then shows its details. */
    private fun openReservation(reservationId: String) {
        // The fetch and the store run on the io scheduler and the screen change runs on the main
        // thread. A failure at either step shows the no-internet screen instead of the details.
        glue.sdk
            .flatMap { it.getReservationById(reservationId) }
            .flatMapCompletable { glue.mobileKeyStatePersister.persistReservation(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(ReservationDetailsFragment.create(reservationId)) },
                { show(MobileKeyInfoScreen.createNoInternetConnectionFragment()) })
            .addTo(subscriptions)
    }

    /** Once signed in, the activity shows its own title again instead of the sign-in page's. */
    private fun showOwnTitle() {
        // loadLabel gives the activity's manifest label, or the application's label when it has
        // none. This replaces the titles set by onLoginPageLoadStarted and
        // onRegistrationPageLoadStarted.
        title = packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager)
    }

    override fun onAuthSuccess() {
        showOwnTitle()
        show(ReservationSelectFragment(), false)
    }

    override fun onAccountCreated() = show(AccountWebViewFragment.buildFragmentForLogin(), false)

    override fun onLoginPageLoadStarted() = setTitle(R.string.sign_in)

    override fun onRegistrationPageLoadStarted() = setTitle(R.string.create_account)

    /**
     * The list becomes the root and the reservation's details are stacked on it, so Back from the
     * details lands on the list.
     */
    override fun onDeepLinkAuthSuccess(reservationId: String) {
        showOwnTitle()
        show(ReservationSelectFragment(), false)
        openReservation(reservationId)
    }

    override fun onDeepLinkAuthFailed() = show(AccountWebViewFragment.buildFragmentForLogin(), false)

    override fun reservationSelected(reservationId: String) = openReservation(reservationId)

    override fun reservationsLoadFailed(error: Throwable) = show(MobileKeyInfoScreen.createNoInternetConnectionFragment())

    override fun manualImportSelected() = show(ReservationImportControllerFragment())

    /**
     * The import screen is popped first, so the details opened next sit directly on the list
     * rather than on the import form.
     */
    override fun onReservationImported(reservationId: String) {
        supportFragmentManager.popBackStack()
        openReservation(reservationId)
    }

    override fun onUpcomingReservationImported() {
        supportFragmentManager.popBackStack()
    }

    override fun onReservationImportFailed() = show(MobileKeyInfoScreen.createReservationImportErrorFragment())

    override fun creditCardNeeded(reservationId: String) = show(CreditCardFragment.createForReservationWithId(reservationId))

    /**
     * Set by keyCreated. infoScreenOnAction reads it to know which reservation's key to open.
     */
    private var keyReservationId: String? = null

    override fun keyCreated(reservationId: String) {
        keyReservationId = reservationId
        show(MobileKeyInfoScreen.createKeyActivationSuccessFragment())
    }

    override fun showInfoScreen(screen: Fragment) = show(screen)

    override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
        supportFragmentManager.popBackStack()
    }

    /** A new key's success screen leads to the key itself. */
    override fun infoScreenOnAction(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
        // Every info screen is popped first. Only the key activation success screen goes on to
        // KeyActivity, and only once a key was created.
        infoScreenOnDismiss(screenType)
        val reservationId = keyReservationId
        if (screenType is MobileKeyInfoScreen.MobileKeyInfoScreenType.KeyActivationSuccess && reservationId != null) {
            startActivity(KeyActivity.intent(this, reservationId))
        }
    }

    companion object {
        const val DEEP_LINK_TOKEN = "token"
        const val DEEP_LINK_INVITE_CODE = "invite_code"
    }
}
