/*
 * Authenticates a deep link by sending a token and invite code, read from the fragment arguments,
 * to AuthDeepLinkViewModel together with the app's AllatroBaseCredentialsProvider. The view
 * model's uiState then moves the progress bar and picks which AuthDeepLinkFragmentListener
 * callback the host receives. The arguments must be set through buildFragmentForAuthDeeplink
 * before onCreate runs. The host context must implement the listener, or onAttach throws.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.coroutineScope
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.allatro.auth.AllatroBaseCredentialsProvider
import timber.log.Timber

class AuthDeepLinkFragment : Fragment(R.layout.fragment_auth_deep_link) {

    private val deepLinkViewModel: AuthDeepLinkViewModel by viewModels()

    lateinit var progressBar: ProgressBar

    private lateinit var tokenID: String
    private lateinit var inviteCode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing token or invite code fails fast here instead of starting a request with no
        // data.
        tokenID = arguments?.getString(ARGS_TOKEN)
            ?: throw IllegalStateException("Can't show Authenticate DeepLink without Token id")
        inviteCode = arguments?.getString(ARGS_INVITE_CODE)
            ?: throw IllegalStateException("Can't show Authenticate DeepLink without Invite Code")
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.progressBarAuth)


        // Collection is bound to the view lifecycle, so it stops with the view and starts again on
        // each new view.
        viewLifecycleOwner.lifecycle.coroutineScope.launchWhenCreated {
            deepLinkViewModel.uiState.collect { uiState ->
                when (uiState) {
                    is LatestNewsUiState.Success -> {
                        // Progress 10 marks a finished request for both Success and Error.
                        progressBar.progress = 10
                        // getListener returns null once the fragment has no context, and the
                        // callback is then skipped.
                        getListener()?.onDeepLinkAuthSuccess(uiState.deppLinkData.reservation_id)
                    }
                    is LatestNewsUiState.Error -> {
                        progressBar.progress = 10
                        getListener()?.onDeepLinkAuthFailed()
                        Timber.e(uiState.exception, "FirebaseDynamicLinks AuthDeepLink")
                    }
                    else -> {
                        // Empty and any other state only log.
                        Timber.d("Nothing found while calling Deeplink auth api")
                    }
                }
            }
        }


        // Only start authentication when no result is held yet
        if (deepLinkViewModel.uiState.value is LatestNewsUiState.Empty) {
            // The view model outlives view recreation, so after a rotation the state is no longer
            // Empty and the API is not called a second time.
            progressBar.progress = 3
            deepLinkViewModel.authenticateDeepLink(tokenID, inviteCode, getCredentialsProvider())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is checked at attach time, so later casts in getListener fail only after
        // detach.
        if (context !is AuthDeepLinkFragmentListener) {
            throw RuntimeException("$context must implement AuthDeepLinkFragmentListener")
        }
    }

    internal fun getListener(): AuthDeepLinkFragmentListener? {
        return context as? AuthDeepLinkFragmentListener
    }

    private fun getCredentialsProvider(): AllatroBaseCredentialsProvider {
        // Any provider that is not an AllatroBaseCredentialsProvider makes this throw.
        val provider = IceApp.get(requireContext()).iceAllatroGlue.credentialsProvider
        return (provider as? AllatroBaseCredentialsProvider)
            ?: throw IllegalStateException("Can't use Auth fragment with $provider, need AllatroBaseCredentialsProvider")
    }

    companion object {
        const val FRAGMENT_TAG = "AUTH_DEEPLINK_FRAGMENT_TAG"
        private const val ARGS_TOKEN = "ARGS_TOKEN"
        private const val ARGS_INVITE_CODE = "ARGS_INVITE_CODE"
        /**
         * Both values go into the arguments Bundle, which onCreate reads back after the fragment
         * is recreated.
         */
        fun buildFragmentForAuthDeeplink(token: String, inviteCode: String): AuthDeepLinkFragment {
            val fragment = AuthDeepLinkFragment()
            val args = Bundle()
            args.putString(ARGS_TOKEN, token)
            args.putString(ARGS_INVITE_CODE, inviteCode)
            fragment.arguments = args
            return fragment
        }
    }

    interface AuthDeepLinkFragmentListener {
        fun onDeepLinkAuthSuccess(reservationId: String)

        fun onDeepLinkAuthFailed()
    }
}
