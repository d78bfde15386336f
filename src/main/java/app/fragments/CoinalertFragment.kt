/*
 * Hosts a web page inside a fragment and connects it to the native app. newInstance stores a page
 * name in the arguments, and onViewCreated styles the views, configures the WebView and loads a
 * URL built from that page name and the stored auth hash. Setup runs again on each resume, and
 * onStop halts loading and detaches the chrome client. Page scripts call back through a JavaScript
 * bridge into the WebViewCallbacks methods, which open the drawer, confirm logout, or save a new
 * language and offer a restart. The host activity must be MainActivity, because several steps cast
 * to it.
 */
package app.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import app.data.Network
import app.data.PrefStore
import app.dialogs.createConfirm
import app.dialogs.createDialog
import app.nav.ActivityLauncher
import app.util.getStringPreference
import app.util.hide
import app.util.restartApp
import app.util.savePreference
import app.util.show
import app.web.JsBridge
import app.web.WebClient
import app.web.WebViewCallbacks
import com.google.android.material.navigation.NavigationView
import org.telribex.coinalertme.R
import org.telribex.coinalertme.activities.LoginActivity
import org.telribex.coinalertme.activities.MainActivity

class CoinalertFragment : BaseFragment(), WebViewCallbacks {

    companion object {

        /**
         * Stores the page name under "PAGE", which loadPage reads back; fragment arguments survive
         * recreation, unlike constructor parameters.
         */
        fun newInstance(page: String): CoinalertFragment {
            val fragment = CoinalertFragment()

            fragment.arguments = Bundle().apply {
                putString("PAGE", page)
            }

            return fragment
        }

    }

    /**
     * Applies settings, clients, cookies and the JS bridge to the existing WebView but loads
     * nothing itself, so loadPage must follow on the first pass. It runs from onViewCreated and
     * again from every onResume, so each resume re-reads connectivity and rebuilds the clients and
     * the bridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webView = requireView().findViewById<WebView>(R.id.webView) !!

        with (webView.settings) {
            javaScriptEnabled = true
            // Always fetch fresh content while online, fall back to the cache otherwise
            cacheMode = when (Network.connectivity.isOnline(requireContext())) {
                true -> WebSettings.LOAD_NO_CACHE
                else -> WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
        }

        // The client's callback swaps the web view for the fallback layout
        webView.webViewClient = WebClient(activity as MainActivity) {
            requireView().findViewById<LinearLayout>(R.id.webLayout)?.show()

            requireView().findViewById<WebView>(R.id.webView)?.hide()
        }

        // In onViewCreated these cookies are written before loadPage, so the first request already
        // carries the language and invite values; third-party cookies are also allowed for content
        // the page embeds.
        CookieManager.getInstance().apply {
            setAcceptThirdPartyCookies(webView, true)

            setSiteCookie("ca_lang", getStringPreference("appLanguage", requireContext()))

            setSiteCookie("coinalert_invite", PrefStore.get("REFERRER") as String?)
        }

        // Page scripts reach the bridge as window.Android; the bridge gets this fragment as its
        // WebViewCallbacks target.
        webView.addJavascriptInterface(JsBridge(webView, this), "Android")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
                super.onProgressChanged(view, progress)

                // Progress runs from 0 to 100, so the spinner hides once loading completes; only
                // loadPage shows it again.
                if (progress >= 100) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.hide()
                }
            }
        }
    }

    /**
     * The URL path is the "PAGE" argument and the auth query parameter is the stored "HASH", so a
     * page "alerts" yields .../alerts/?auth= followed by the hash.
     */
    private fun loadPage() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.show()

        val url = "https://app.ticker-watch.example/${ arguments?.get("PAGE") }/?auth=${ PrefStore.get<String>("HASH") }"

        requireView().findViewById<WebView>(R.id.webView) !!.loadUrl(url)
    }

    /**
     * Finds the drawer through the given fragment's activity, which must be MainActivity; if the
     * drawer or its navigation view is missing, !! throws.
     */
    private fun openDrawer(fragment: CoinalertFragment) {
        val drawerLayout = (fragment.activity as MainActivity).findViewById<DrawerLayout>(R.id.drawerLayout) !!
        val navigationView = drawerLayout.findViewById<NavigationView>(R.id.navigationView) !!

        drawerLayout.openDrawer(navigationView)
    }

    /**
     * Writes "name=value" for the same origin that loadPage requests, so the page sees these
     * cookies.
     */
    private fun setSiteCookie(name: String, value: String?) {
        CookieManager.getInstance().setCookie("https://app.ticker-watch.example", "$name=$value")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_coinalert, container, false)
    }

    /**
     * The page calls this when the user picks a language. The choice is saved under "appLanguage",
     * which later setups send as the ca_lang cookie, and a non-cancelable dialog then forces a
     * choice between restarting and dismissing.
     */
    override fun onLanguageChanged(lang: String) {
        val webView = requireView().findViewById<WebView>(R.id.webView) !!

        savePreference("appLanguage", webView.context, lang)

        requireContext().createDialog("Restart app for changes to take effect?", "Language changed") {
            positiveButton(android.R.string.ok, RestartHandler(this@CoinalertFragment)::handleClick)
            negativeButton(android.R.string.no, DismissHandler::dismissDialog)
        }.build().apply {
            setCancelable(false)

            show()
        }
    }

    /**
     * Setup on every resume restores the chrome client that onStop removed and refreshes the cache
     * mode for the current connectivity.
     */
    override fun onResume() {
        super.onResume()

        setupWebView()
    }

    /**
     * JavaScript interface calls arrive on a background thread, so the drawer must be opened on
     * the UI thread.
     */
    override fun onOpenDrawer(webView: WebView) {
        requireActivity().runOnUiThread {
            openDrawer(this@CoinalertFragment)
        }
    }

    /**
     * Cuts off loading and detaches the chrome client so no progress callbacks touch the views
     * while stopped; the spinner is hidden because loading will not finish.
     */
    override fun onStop() {
        super.onStop()

        requireView().findViewById<ProgressBar>(R.id.progressBar)?.hide()

        requireView().findViewById<WebView>(R.id.webView) !!.apply {
            stopLoading()

            webChromeClient = null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loads the title font from the assets each time the view is created.
        view.findViewById<TextView>(R.id.titleText) !!.typeface = Typeface.createFromAsset(view.context?.assets, "Montserrat-Regular.ttf")

        view.findViewById<WebView>(R.id.webView) !!.apply {
            setBackgroundColor(Color.BLACK)
        }

        setupWebView()

        loadPage()
    }

    /**
     * Logout runs only after confirmation; No does nothing, and the dialog cannot be dismissed
     * with back or an outside touch.
     */
    override fun onLogout() {
        requireContext().createConfirm(R.string.text_normal_are_you_sure, R.string.text_normal_log_out) {
            positiveButton(android.R.string.yes, LogoutHandler(this@CoinalertFragment)::logout)
            negativeButton(android.R.string.no, NoopHandler::ignore)
            setCancelable(false)
        }.show()
    }

    fun hasHistory(): Boolean {
        // Uses the nullable view, so it returns false instead of throwing when no view exists;
        // goBack needs a view.
        return view?.findViewById<WebView>(R.id.webView)?.canGoBack() == true
    }

    fun goBack() {
        requireView().findViewById<WebView>(R.id.webView) !!.goBack()
    }

    /**
     * Wraps the fragment so a bound method reference can serve as the OK handler; if the fragment
     * has no activity, the restart is skipped.
     */
    class RestartHandler(private val fragment: CoinalertFragment) {

        fun handleClick(dialog: DialogInterface) {
            fragment.activity?.restartApp()
        }

    }

    /**
     * Keeps the fragment so logout can reach its context and activity when the button is pressed.
     */
    class LogoutHandler(private val fragment: CoinalertFragment) {

        // Clears the stored auth hash and returns to the login screen
        fun logout(dialog: DialogInterface) {
            PrefStore.put("HASH", "")

            ActivityLauncher.launch(fragment.requireContext(), LoginActivity::class.java)

            // Finishing after launching the login screen removes this screen from the back stack.
            fragment.activity?.finish()
        }

    }

    /**
     * Target for the logout dialog's No button; it deliberately takes no action.
     */
    object NoopHandler {

        fun ignore(dialog: DialogInterface) {}

    }

    /**
     * Closes the dialog passed to it; the language prompt uses it for its No button.
     */
    object DismissHandler {

        fun dismissDialog(dialog: DialogInterface) {
            dialog.dismiss()
        }

    }

}
