/*
 * Receives the page events that JsBridge forwards from the web page's JavaScript.
 */
package app.web

import android.webkit.WebView

interface WebViewCallbacks {
    fun onLanguageChanged(lang: String)
    fun onLogout()
    fun onOpenDrawer(webView: WebView)
}
