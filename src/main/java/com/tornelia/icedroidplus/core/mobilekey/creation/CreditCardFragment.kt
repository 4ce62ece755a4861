/*
 * Shows a card-entry web page from local assets in a WebView, takes the card token back from page
 * script and stores it through CreditCardViewModel for the reservation given at creation. onCreate
 * requires the reservation id from the arguments. onViewCreated sets up the WebView and observes
 * the view model's token LiveData, loading the asset page for that token's environment whenever a
 * value arrives. onStart asks the view model to fetch the payment token. Page script reaches the
 * fragment through the bridge named "Android", and those calls arrive off the UI thread, so the UI
 * changes they cause are posted with runOnUiThread.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.allatro.android.logger.Logger

class CreditCardFragment: Fragment() {

    companion object {
        const val FRAGMENT_TAG = "CREDIT_CARD_FRAGMENT_TAG"

        /**
         * Passing the id through the arguments Bundle means it is restored when the system
         * recreates the fragment with its no-argument constructor.
         */
        fun createForReservationWithId(reservationId: String): CreditCardFragment {
            return CreditCardFragment().apply {
                val args = Bundle()
                args.putString(ARGS_RESERVATION_ID, reservationId)
                arguments = args
            }
        }

        private const val ARGS_RESERVATION_ID = "ARGS_RESERVATION_ID"
    }

    private lateinit var reservationId: String
    /**
     * Lazy so the context is read only after the fragment is attached.
     */
    private val theme: IceThemeUtils by lazy { IceThemeUtils(context) }

    /**
     * A custom factory is needed because the view model takes a persister and a logger;
     * ViewModelProvider calls it only when no instance exists yet for this fragment.
     */
    private val viewModel: CreditCardViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return CreditCardViewModel(
                    requireActivity().application,
                    IceApp.get(requireActivity().application).iceAllatroGlue.mobileKeyStatePersister,
                    IceApp.get(requireActivity().application).iceAllatroGlue.logger
                ) as T
            }
        }).get(CreditCardViewModel::class.java)
    }

    /**
     * Holds the activity's own soft input mode from onResume so onPause can restore it; it stays 0
     * until the first onResume.
     */
    private var windowSoftInputMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reservationId = arguments?.getString(ARGS_RESERVATION_ID)
            ?: throw IllegalStateException("Can't show credit card form without reservation id")

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val theView = inflater.inflate(R.layout.fragment_credit_card, container, false)

        // The button only closes this screen by popping the back stack; the card token has already
        // been saved when it becomes visible.
        theView.findViewById<ActiveButtonPlus>(R.id.ccButton)
            .setOnClickListener {
                activity?.apply {
                    supportFragmentManager.popBackStack()
                }
            }
        theView.findViewById<ActiveButtonPlus>(R.id.ccButton)
            .background = theme.rectRoundCornerActiveColor(context)
        return theView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<WebView>(R.id.webView).destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // JavaScript must be enabled for the page to reach the bridge registered on the next lines
        // under the name "Android".
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        val webAppInterface = WebAppInterface(this, IceApp.get(requireContext()).iceAllatroGlue.logger)
        requireView().findViewById<WebView>(R.id.webView).addJavascriptInterface(webAppInterface, "Android")
        requireView().findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.webView).settings.databaseEnabled = true

        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Keeps the WebView hidden behind the progress bar until a page has finished loading.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                requireView().findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }

        // Observing with viewLifecycleOwner drops the observer when the view is destroyed; each
        // new token value reloads the asset page for its environment.
        viewModel.listenForMyCheckToken()
            .observe(viewLifecycleOwner, {
                requireView().findViewById<WebView>(R.id.webView)
                    .loadUrl("file:///android_asset/${it.environment.assetLocation()}")
            })
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the fragment starts, so returning to the screen fetches a fresh token
        // and the observer above reloads the page.
        viewModel.fetchPaymentToken(reservationId)
    }

    override fun onResume() {
        super.onResume()
        activity?.apply {
            // The current mode is saved before switching to ADJUST_RESIZE, so the keyboard resizes
            // the web form instead of covering it.
            windowSoftInputMode = window.attributes.softInputMode
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            MobileKeyEventHandler.getInstance().onCreditCardScreen(this)
        }
    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.setSoftInputMode(windowSoftInputMode)
    }

    class WebAppInterface(private val fragment: CreditCardFragment,
                          private val logger: Logger) {

        @JavascriptInterface
        fun setCreditCardToken(
            cardToken: String,
            cardType: String,
            first6Digits: String,
            last4Digits: String,
            expirationMonth: Int,
            expirationYear: Int
        ) {
            logger.debug( "Credit card token is passed from MyCheck webview")
            fragment.tokenReceived(cardToken, cardType, first6Digits, last4Digits, expirationMonth, expirationYear)
        }

        @JavascriptInterface
        fun removeCreditCardToken() {
            logger.debug("Credit card is not chosen")
            fragment.tokenRemoved()
        }

        @JavascriptInterface
        fun getMyCheckToken(): String? {
            // Returns null until the view model's LiveData holds a token, so page script that asks
            // too early gets nothing.
            return fragment.viewModel.listenForMyCheckToken().value?.token
        }

        @JavascriptInterface
        fun getMyCheckPublicKey(): String? {
            return fragment.viewModel.listenForMyCheckToken().value?.publicKey
        }
    }

    /**
     * The token is saved first, and the UI update is posted to the main thread because this is
     * called from the bridge thread.
     */
    fun tokenReceived(cardToken: String, cardType: String, first6Digits: String, last4Digits: String,
                      expirationMonth: Int, expirationYear: Int) {
        viewModel.saveCreditCardToken(reservationId, cardToken, cardType, first6Digits, last4Digits,
            expirationMonth, expirationYear);

        activity?.let { activity -> activity.runOnUiThread {
            // By the time the posted block runs, the fragment may be detached or its view
            // destroyed, so both are checked before touching views.
            if (this.isAdded && this.view != null) {
                // The label is the looked-up text followed directly by the last four digits, e.g.
                // a label "Use card " and "1234" give "Use card 1234".
                requireView().findViewById<ActiveButtonPlus>(R.id.ccButton).text =
                    IceDescriptions.get(activity, "creditCardInput", "useCreditCardButtonLabel") + last4Digits
                requireView().findViewById<FrameLayout>(R.id.ccButtonPanel).visibility = View.VISIBLE
            }
        } }
    }

    /**
     * Private yet reachable from WebAppInterface, because a nested class may call the outer
     * class's private members.
     */
    private fun tokenRemoved() {
        viewModel.removeCreditCardToken(reservationId)

        activity?.runOnUiThread {
            if (this.isAdded && this.view != null) {
                // Hiding the panel takes away the button until page script reports a new card
                // through setCreditCardToken.
                requireView().findViewById<FrameLayout>(R.id.ccButtonPanel).visibility = View.GONE
            }
        }
    }
}
