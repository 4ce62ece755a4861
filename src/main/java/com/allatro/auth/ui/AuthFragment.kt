package com.allatro.auth.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R

/**
 * The sign-in screen: the back end's sign-in pages in a web view. Each URL the view is about to
 * load goes to the url-loading listener first (true: handled there), then to the controller.
 */
abstract class AuthFragment : Fragment(), LoginWebView {
    private var urlLoadingListener: AuthFragmentUrlLoadingListener? = null
    private lateinit var controller: LoginWebViewController

    fun interface AuthFragmentUrlLoadingListener {
        fun onUrlLoadStart(url: Uri): Boolean
    }

    abstract fun createController(): LoginWebViewController

    fun setUrlLoadingListener(listener: AuthFragmentUrlLoadingListener) {
        urlLoadingListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_auth, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        controller = createController()
        webView().settings.javaScriptEnabled = true
        webView().webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return urlLoadingListener?.onUrlLoadStart(uri) == true || controller.onUrlLoading(uri)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) showErrorStub()
            }
        }
        controller.start()
    }

    override fun loadUrl(url: String) = webView().loadUrl(url)

    /** Shows that the page could not be loaded, in place of the web view. */
    fun showErrorStub() {
        view?.run {
            findViewById<View>(R.id.webView).visibility = View.GONE
            findViewById<View>(R.id.errorStub).visibility = View.VISIBLE
        }
    }

    private fun webView(): WebView = requireView().findViewById(R.id.webView)
}
