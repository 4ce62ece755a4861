/*
 * Backs the card screen. fetchPaymentToken asks the SDK for the payment page's token, public key
 * and environment, then posts them to the LiveData returned by listenForMyCheckToken. The card
 * token the page hands back is stored or deleted for the reservation through the state persister.
 * Every request joins one CompositeDisposable that is disposed when the model is cleared, and
 * failures are only logged.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.allatro.android.logger.Logger
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * The card screen: the payment page's token from the back end, and the card token the page hands
 * back, kept with the reservation for check-in.
 */
class CreditCardViewModel(
    application: Application,
    private val persister: MobileKeyFlowStatePersister,
    private val logger: Logger
) : AndroidViewModel(application) {
    private val subscriptions = CompositeDisposable()
    private val myCheckToken = MutableLiveData<MyCheckToken>()

    /**
     * The payment service's environments; each has its page among the app's assets.
     */
    enum class Environment(private val page: String) {
        // Each value carries its asset page, with the environment as a query parameter. The back
        // end's environment string is upper-cased to pick a value, so "sandbox" selects SANDBOX.
        SANDBOX("credit_card.html?environment=sandbox"),
        PRODUCTION("credit_card.html?environment=production");

        fun assetLocation() = page
    }

    data class MyCheckToken(val token: String, val publicKey: String, val environment: Environment)

    fun listenForMyCheckToken(): LiveData<MyCheckToken> = myCheckToken

    fun fetchPaymentToken(reservationId: String) {
        IceApp.get(getApplication()).iceAllatroGlue.sdk
            .flatMap { it.fetchPaymentToken(reservationId) }
            .subscribeOn(Schedulers.io())
            .subscribe({
                // postValue is used because the result arrives on an io thread. Observers see only
                // the latest value, and on failure the LiveData keeps whatever it held.
                myCheckToken.postValue(MyCheckToken(it.token, it.publicKey, Environment.valueOf(it.environment.uppercase())))
            }, { logger.error("Payment token could not be fetched", it) })
            .addTo(subscriptions)
    }

    fun saveCreditCardToken(
        reservationId: String,
        cardToken: String,
        cardType: String,
        first6Digits: String,
        last4Digits: String,
        expirationMonth: Int,
        expirationYear: Int
    ) {
        // Fire-and-forget: the caller gets no result, and a failed save shows only in the log.
        persister.saveCreditCardToken(reservationId, cardToken, cardType, first6Digits, last4Digits, expirationMonth, expirationYear)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { logger.error("Card token could not be saved", it) })
            .addTo(subscriptions)
    }

    fun removeCreditCardToken(reservationId: String) {
        persister.deleteCreditCardToken(reservationId)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { logger.error("Card token could not be removed", it) })
            .addTo(subscriptions)
    }

    override fun onCleared() = subscriptions.dispose()
}
