/*
 * Exposes three methods to page JavaScript, each forwarding straight to the WebViewCallbacks
 * listener; openDrawer also passes the held WebView.
 */
package app.web

import android.webkit.JavascriptInterface
import android.webkit.WebView

class JsBridge(private val webView: WebView, private val listener: WebViewCallbacks) {
    @JavascriptInterface
    fun languageChanged(lang: String) {
        listener.onLanguageChanged(lang)
    }

    @JavascriptInterface
    fun logout() {
        listener.onLogout()
    }

    @JavascriptInterface
    fun openDrawer() {
        listener.onOpenDrawer(webView)
    }
}
