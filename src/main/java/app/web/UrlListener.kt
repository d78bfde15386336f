/*
 * Receives each on-site URL that WebClient loads into the WebView itself.
 */
package app.web

interface UrlListener {
    fun onUrlLoaded(url: String)
}
