/*
 * Shows one web page inside the fragment, using webPageUrl as the address and webPageTitle as the
 * screen title. Both fields are read in onViewCreated, so the caller must set them before the view
 * is created. loadData turns on JavaScript and installs a WebViewClient before loading the
 * address.
 */
package quavatix.com.quavatix.home

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.annotation.RequiresApi
import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment

class WebFragment: BaseFragment() {

    /**
     * An empty default means the WebView is asked to load an empty URL if none was set.
     */
    var webPageUrl: String = ""
    var webPageTitle: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.web_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val home = (activity as HomeActivity)
        val rightNavButton = home.findViewById<Button>(R.id.rightNavButton)
        rightNavButton.visibility = View.VISIBLE
        home.setTitle("${webPageTitle}")
        rightNavButton.visibility = View.INVISIBLE
        loadData()
    }

    fun loadData() {
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // With a client installed, links the page follows open inside this WebView rather than in
        // another app.
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object: WebViewClient() {
            // The WebResourceError getters used below exist only from API 23, so this override
            // applies from that level up.
            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
            ) {
                // Forward to the legacy error callback
                onReceivedError(view, error.errorCode,
                        error.description.toString(), request.url.toString())
            }
        }
        // Called only after the settings and client above are in place, so they apply to the first
        // load.
        requireView().findViewById<WebView>(R.id.webView).loadUrl(webPageUrl)
    }
}
