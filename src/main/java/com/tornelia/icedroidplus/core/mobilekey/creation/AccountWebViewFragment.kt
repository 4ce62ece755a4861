/*
 * Hosts the account login and registration web pages inside an AuthFragment and reports their
 * outcome to the hosting activity, which must implement AccountWebViewFragmentListener.
 * createController wires a LoginWebViewController to the app's credentials provider and a success
 * listener. An auth code from the page is exchanged by the provider on an IO thread, and the
 * result is delivered on the main thread. A URL listener sends one host to a Custom Tab and
 * announces login or registration page loads to the host. Subscriptions live in a
 * CompositeDisposable tied to the view's lifetime, and the window's soft input mode is switched
 * while resumed and restored on pause.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView

import androidx.browser.customtabs.CustomTabsIntent

import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.allatro.auth.AllatroBaseCredentialsProvider
import com.allatro.auth.ui.AuthFragment
import com.allatro.auth.ui.AuthSuccessListener
import com.allatro.auth.ui.LoginWebViewController

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class AccountWebViewFragment : AuthFragment() {

    private var disposable: CompositeDisposable = CompositeDisposable()

    interface AccountWebViewFragmentListener {
        fun onAuthSuccess()
        fun onAccountCreated()
        fun onLoginPageLoadStarted()
        fun onRegistrationPageLoadStarted()
    }

    /**
     * Reads the context at call time, so after detach the null context yields no listener and
     * callbacks are silently dropped.
     */
    private fun getListener(): AccountWebViewFragmentListener? = context as? AccountWebViewFragmentListener

    companion object {
        private const val EXTRA_SHOULD_START_FROM_REGISTRATION = "should_start_from_registration"

        @JvmStatic
        fun buildFragmentForLogin(): AccountWebViewFragment = AccountWebViewFragment()

        /**
         * Only the registration builder sets arguments. The login builder leaves them null, which
         * onResume treats as the login case.
         */
        @JvmStatic
        fun buildFragmentForRegistration() =
            AccountWebViewFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(EXTRA_SHOULD_START_FROM_REGISTRATION, true)
                }
            }
    }

    private fun getCredentialsProvider(): AllatroBaseCredentialsProvider {
        //This assumes that you have implemented a AllatroBaseCredentialsProvider
        val credentialProvider = IceApp.get(requireContext()).iceAllatroGlue.credentialsProvider
        // error throws IllegalStateException, so a mismatched provider fails as soon as the
        // controller is created or an auth code arrives.
        if (credentialProvider !is AllatroBaseCredentialsProvider) {
            error("Can't use Auth fragment with $credentialProvider, need AllatroBaseCredentialsProvider")
        }

        return credentialProvider
    }

    private fun getAuthSuccessListener(): AuthSuccessListener = object : AuthSuccessListener {
        override fun onAuthSuccess(authCode: String) {
            // The subscription joins the view's composite, so a result arriving after
            // onDestroyView is discarded instead of reaching a fragment without a view. Any error
            // shows the error stub.
            getCredentialsProvider().performAuth(authCode).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    getListener()?.onAuthSuccess()
                }, {
                    showErrorStub()
                }).addTo(disposable)

        }

        override fun onRegistrationSuccess() {
            getListener()?.onAccountCreated()
        }
    }

    override fun createController(): LoginWebViewController {
        val credentialsProvider = getCredentialsProvider()
        val authSuccessListener = getAuthSuccessListener()
        val logger = IceApp.get(requireContext()).iceAllatroGlue.logger

        return LoginWebViewController(this, credentialsProvider, authSuccessListener, logger)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // onDestroyView disposes the previous composite, and a disposed CompositeDisposable
        // immediately disposes anything added later. Each new view therefore gets a fresh
        // composite, which also holds the old one.
        disposable = CompositeDisposable(disposable)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUrlLoadingListener(object : AuthFragment.AuthFragmentUrlLoadingListener {
            override fun onUrlLoadStart(url: Uri): Boolean {
                // Returning true keeps the web view from loading the URL itself, and a null host
                // compares false here. For every other URL, false lets the page load normally.
                return if (url.host.equals("hotelapp.example", ignoreCase = true)) {
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(requireActivity(), url)
                    true
                } else {
                    when {
                        // Checked in order, so a URL containing both markers reports only
                        // registration.
                        url.toString().contains("register?next") -> {
                            getListener()?.onRegistrationPageLoadStarted()
                        }

                        url.toString().contains("login?next") -> {
                            getListener()?.onLoginPageLoadStarted()
                        }
                    }
                    false
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable.dispose()
        // Looks up the WebView from the layout by id and destroys it to release its resources
        // along with the view.
        val webView = requireView().findViewById<WebView>(R.id.webView)
        webView.destroy()
    }

    private var lastSoftInputMode: Int = 0

    override fun onResume() {
        super.onResume()
        val activity = getActivity()
        if (activity != null) {
            val window = activity.window
            // Saved so that onPause can put back whatever mode the activity had before this
            // fragment resumed.
            lastSoftInputMode = window.attributes.softInputMode
            // resize the web view while the keyboard is shown
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            // Example: a fragment from buildFragmentForLogin has null arguments and reaches
            // onLoginScreen through the elvis branch, the same result as a bundle whose flag is
            // false.
            arguments?.let {
                if (it.getBoolean(EXTRA_SHOULD_START_FROM_REGISTRATION, false)) {
                    MobileKeyEventHandler.getInstance().onRegistrationScreen(activity)
                } else {
                    MobileKeyEventHandler.getInstance().onLoginScreen(activity)
                }
            } ?: MobileKeyEventHandler.getInstance().onLoginScreen(activity)
        }

    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.setSoftInputMode(lastSoftInputMode)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host does not implement the listener, even though
        // getListener itself casts softly and tolerates a missing listener.
        if (context !is AccountWebViewFragmentListener) {
            throw RuntimeException("$context must implement AccountWebViewFragmentListener")
        }
    }
}
