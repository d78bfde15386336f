package app.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import timber.log.Timber

class WebClient(
    private val urlListener: UrlListener?,
    private val loadErrorCallback: () -> Unit
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Each javascript: URL runs in the loaded page. These scripts assume the page has a
        // .navbar-toggle element and the profile table link, and call the object exposed as
        // Android.
        view?.let {
            // Make hamburger work
            view.loadUrl("javascript:document.getElementsByClassName(\"navbar-toggle\")[0].onclick=function() {Android.openDrawer();}")
            // Clearing data-target means the page's own collapse no longer has a target, so a tap
            // goes to openDrawer instead.
            view.loadUrl("javascript:document.getElementsByClassName(\"navbar-toggle\")[0].setAttribute(\"data-target\", \"\")")

            // Make logout work
            view.loadUrl("javascript:var btn = document.querySelector(\".profile > tbody:nth-child(1) > tr:nth-child(2) > td:nth-child(3) > a:nth-child(1)\"); console.log(btn); btn.onclick=function() {Android.logout();}; btn.setAttribute(\"href\", \"#\");")
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Check if the error isn't null.
        if (error != null) {
            // A null request becomes "null", which never equals a page URL.
            val requestUrl = request?.url.toString()
            // Check if the error is on the current website and not some js loading or such in the background.
            if (view != null && view.url == requestUrl) {
                // Only then do we change the view.
                when (error.errorCode) {
                    // Only a connection failure switches to the offline view. Other codes are just
                    // logged.
                    WebViewClient.ERROR_CONNECT -> {
                        // Switch to the offline view.
                        loadErrorCallback()
                    }
                    else -> {
                        Timber.d("Error ${error.errorCode} at url $requestUrl: ${error.description}")
                    }
                }
            }
            super.onReceivedError(view, request, error)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()

        val parsedUri = Uri.parse(url)
        // A URL with no scheme is treated as https, so it can stay in the WebView if the host
        // matches.
        val scheme = parsedUri.scheme ?: "https"
        val host = parsedUri.host?.lowercase()
        // The host must be the base domain or a subdomain of it. "notticker-watch.example" fails,
        // and so does a null host as in mailto: links.
        val containsBase = host != null &&
            (host == "ticker-watch.example" || host.endsWith(".ticker-watch.example"))
        // contains matches both "http" and "https".
        val containsHttp = scheme.contains("http")
        val handled: Boolean

        // If the scheme contains http and the url contains the server's base url
        if (containsBase && containsHttp) {
            handled = false

            // Load url in webview
            view.loadUrl(url)

            // Listener
            urlListener?.onUrlLoaded(url)
        } else {
            handled = true

            // Open link in default browser
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Anything off-site or non-http goes to an external app and is reported as handled,
            // also when no installed app takes it.
            try {
                ContextCompat.startActivity(view.context, intent, null)
            } catch (e: ActivityNotFoundException) {
                Timber.d(e)
            }
        }

        return handled
    }
}
