/*
 * Drives MainActivity under Robolectric through its drawer, launch intents, back handling, web
 * page loading, JS bridge and settings. Each test checks the fragment shown, the toolbar, dialogs,
 * toasts and started activities. launch stores the built activity in the field that shown, page,
 * webView, navigation and toolbar all read, so those helpers work only after a launch or after the
 * field is reassigned on recreate. select and clickDialog drain the main looper after acting,
 * because fragment commits and dialog button handlers arrive as posted messages.
 */
package org.telribex.coinalertme

import android.app.AlarmManager
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.appcompat.widget.Toolbar
import app.data.PrefStore
import app.fragments.CoinalertFragment
import app.fragments.SettingsFragment
import app.util.getStringPreference
import app.util.savePreference
import app.web.JsBridge
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.telribex.coinalertme.activities.LoginActivity
import org.telribex.coinalertme.activities.MainActivity
import org.telribex.coinalertme.common.CoinalertmeApp
import org.telribex.coinalertme.services.CoinalertService
import org.telribex.coinalertme.widget.CoinalertWidget
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Unset until launch or a recreate assigns it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Every test starts logged in with HASH h1 and referrer ref1, which the logout, URL and
        // cookie checks expect to see.
        PrefStore.put("HASH", "h1")
        PrefStore.put("REFERRER", "ref1")
    }

    /**
     * setup runs create, start, resume and visible; idle then commits the first fragment, which is
     * alerts for a plain intent with no action or extras.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * The !! fails the test at once when no fragment has been committed yet.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!

    private fun page() = shown().requireArguments().getString("PAGE")

    /**
     * Looked up anew on each call, so after a page change or recreate it returns the WebView of
     * the fragment now shown.
     */
    private fun webView() = shown().requireView().findViewById<WebView>(R.id.webView)

    private fun navigation() = activity.findViewById<NavigationView>(R.id.navigationView)

    private fun toolbar() = activity.findViewById<Toolbar>(R.id.toolbar)

    /**
     * Calls the activity's handler directly rather than clicking, so the drawer need not be open;
     * idle lets the resulting fragment commit run.
     */
    private fun select(id: Int) {
        activity.onNavigationItemSelected(navigation().menu.findItem(id))
        idle()
    }

    private fun clickDialog(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    /**
     * A main-frame GET with a user gesture, so url reaches the web client as a top-level
     * navigation; only the URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    @Test
    @Config(qualifiers = "fr")
    fun deviceLanguageIsStoredAndChosenLanguageIsApplied() {
        // With the fr qualifier, the first startup must copy the device language into appLanguage.
        assertEquals("fr", getStringPreference("appLanguage", app))

        // Rerunning the application's onCreate after saving ru makes the stored choice apply
        // without a new process.
        savePreference("appLanguage", app, "ru")
        (app as CoinalertmeApp).onCreate()

        assertEquals("ru", app.resources.configuration.locales[0].language)
        assertEquals("ru", launch().resources.configuration.locales[0].language)
        select(R.id.faq)
        // Localized pages take a suffix: faq-ru here, faq-en in the default English runs.
        assertEquals("faq-ru", page())
    }

    @Test
    fun drawerItemsOpenTheirPages() {
        launch()
        assertEquals("alerts", page())
        // mapOf keeps insertion order, so the loop ends on coinalertWeb, which reopens alerts;
        // every web page hides the toolbar.
        val pages = mapOf(R.id.addAlert to "create", R.id.profile to "profile", R.id.faq to "faq-en", R.id.logs to "alerts-logs",
            R.id.tools_converter to "tools/crypto-currency-converter", R.id.help to "help-en", R.id.coinalertWeb to "alerts")
        for ((id, name) in pages) {
            select(id)
            assertEquals(name, page())
            assertEquals(View.GONE, toolbar().visibility)
        }

        // Only Settings shows the toolbar, titled Settings in the default English locale.
        select(R.id.settings)
        assertTrue(shown() is SettingsFragment)
        assertEquals(View.VISIBLE, toolbar().visibility)
        assertEquals("Settings", toolbar().title)

        // Share and rate start outside activities; nextStartedActivity pops them from the shadow
        // application in order.
        select(R.id.share)
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(app.getString(R.string.text_long_share_content), share.getStringExtra(Intent.EXTRA_TEXT))
        select(R.id.rate)
        assertEquals("https://play.google.com/store/apps/details?id=org.telribex.coinalertme", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun logoutAsksThenClearsLoginOrRestoresCheck() {
        launch()
        select(R.id.profile)
        // Logout is marked checked first, so the test can see cancelling restore profile.
        navigation().setCheckedItem(R.id.logout)
        select(R.id.logout)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(R.id.profile, navigation().checkedItem!!.itemId)
        assertEquals("h1", PrefStore.get<String>("HASH"))

        select(R.id.logout)
        // Confirming clears HASH to empty, opens LoginActivity and finishes this activity.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", PrefStore.get<String>("HASH"))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchIntentsChooseThePageAndRecreationKeepsIt() {
        launch(Intent(app, MainActivity::class.java).setAction("NEW_ALERT_ACTION"))
        assertEquals("create", page())
        select(R.id.coinalertWeb)
        assertEquals("alerts", page())
        // FIREBASE_CDM_NEW_MESSAGE names the page to open, here a log entry path, and that page
        // must survive recreation of the activity.
        val push = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("FIREBASE_CDM_NEW_MESSAGE", "alerts-logs/7")).setup()
        activity = push.recreate().get()
        idle()
        assertEquals("alerts-logs/7", page())
        activity.onBackPressed()
        assertEquals(app.getString(R.string.text_normal_press_back_to_exit), ShadowToast.getTextOfLatestToast())

        // A plain launch that moved to profile must keep it after recreation, with the toolbar
        // hidden and two back stack entries.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        select(R.id.profile)
        activity = controller.recreate().get()
        idle()
        assertEquals("profile", page())
        assertEquals(View.GONE, toolbar().visibility)
        assertEquals(2, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun backGoesThroughWebHistoryThenBackStackThenExitsOnSecondPress() {
        launch()
        select(R.id.profile)
        // Web history comes first: with canGoBack true, back only calls goBack.
        shadowOf(webView()).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView()).goBackInvocations)

        // The checked item is set by hand so the test can see back move it to coinalertWeb when
        // alerts is restored.
        navigation().setCheckedItem(R.id.profile)
        shadowOf(webView()).setCanGoBack(false)
        activity.onBackPressed()
        idle()
        assertEquals("alerts", page())
        assertEquals(R.id.coinalertWeb, navigation().checkedItem!!.itemId)
        shadowOf(webView()).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView()).goBackInvocations)

        // At the root with no history, back shows the exit toast. After 3 seconds the window has
        // lapsed, so the next press only shows the toast again, and a second quick press finishes.
        shadowOf(webView()).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(app.getString(R.string.text_normal_press_back_to_exit), ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnSettingsOnlyExits() {
        launch()
        select(R.id.settings)
        // On Settings, back keeps the fragment and shows a long exit toast without popping the
        // back stack; the second press finishes.
        activity.onBackPressed()
        idle()
        assertTrue(shown() is SettingsFragment)
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageLoadsWithAuthCookiesBridgeAndProgress() {
        launch()
        val webView = webView()
        val progress = shown().requireView().findViewById<View>(R.id.progressBar)
        // The stored HASH h1 travels as the auth query parameter.
        assertEquals("https://app.ticker-watch.example/alerts/?auth=h1", shadowOf(webView).lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie("https://app.ticker-watch.example")
        // Cookies must carry the app language and the stored referrer; the cookie string is the
        // failure message.
        assertTrue(cookies, "ca_lang=en" in cookies && "coinalert_invite=ref1" in cookies)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is JsBridge)
        assertEquals(View.VISIBLE, progress.visibility)
        // 60 keeps the bar shown; only 100 hides it.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun webClientHandlesErrorsLinksAndFinishedPages() {
        launch()
        val webView = webView()
        val client = shadowOf(webView).webViewClient
        val pageUrl = webView.url!!
        // A subresource failure and a page timeout both leave the WebView visible; only the
        // connect error on the page further down swaps in webLayout.
        client.onReceivedError(webView, request("https://cdn.example/x.js"), error(WebViewClient.ERROR_CONNECT))
        client.onReceivedError(webView, request(pageUrl), error(WebViewClient.ERROR_TIMEOUT))
        assertEquals(View.VISIBLE, webView.visibility)

        // Own-site links stay in the WebView and check the matching drawer item; other hosts go to
        // an outside viewer.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.ticker-watch.example/profile")))
        assertEquals("https://app.ticker-watch.example/profile", shadowOf(webView).lastLoadedUrl)
        assertEquals(R.id.profile, navigation().checkedItem!!.itemId)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://news.example/story")))
        assertEquals("https://news.example/story", shadowOf(app).nextStartedActivity.dataString)

        // A WebView subclass records loadUrl, so the three scripts injected on page finish can be
        // read without running them.
        val scripts = mutableListOf<String>()
        client.onPageFinished(object : WebView(activity) {
            override fun loadUrl(url: String) {
                scripts.add(url)
            }
        }, pageUrl)
        assertEquals(3, scripts.size)
        assertTrue(scripts.all { it.startsWith("javascript:") })
        assertTrue("Android.openDrawer()" in scripts[0] && "Android.logout()" in scripts[2])

        client.onReceivedError(webView, request(webView.url!!), error(WebViewClient.ERROR_CONNECT))
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, shown().requireView().findViewById<View>(R.id.webLayout).visibility)

        // checkActivities(true) makes startActivity throw when nothing resolves; the client still
        // returning true shows that the exception does not escape it.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("unknown-app:open")))
    }

    @Test
    fun jsBridgeChangesLanguageLogsOutAndOpensDrawer() {
        launch()
        val bridge = shadowOf(webView()).getJavascriptInterface("Android") as JsBridge
        bridge.languageChanged("ru")
        assertEquals("ru", getStringPreference("appLanguage", app))
        val restart = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Restart app for changes to take effect?", shadowOf(restart).message)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(restart.isShowing)

        // The listener keeps the last drawer state; STATE_SETTLING shows that openDrawer started
        // the opening animation.
        var drawerState = DrawerLayout.STATE_IDLE
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                drawerState = newState
            }
        })
        bridge.openDrawer()
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState)

        // The bridge's logout shows the same confirmation as the drawer item.
        bridge.logout()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", PrefStore.get<String>("HASH"))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsRestartPromptWidgetIntervalAndNotificationSettings() {
        launch()
        select(R.id.settings)
        val settings = shown() as SettingsFragment
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)

        // A direct committed write is enough for the settings fragment's listener to show the
        // restart dialog.
        preferences.edit().putString("appLanguage", "ru").commit()
        val restart: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.text_long_restart_app_message), shadowOf(restart).message)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(restart.isShowing)

        // With a widget placed, an interval change stops the service and sets one alarm: 15
        // minutes is 15 * 60 * 1000 = 900000 ms.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(CoinalertWidget::class.java, R.layout.coinalert_widget)
        preferences.edit().putString("widgetUpdateInterval", "15").commit()
        assertEquals(CoinalertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(15 * 60 * 1000L, alarm.interval)

        // The ringtone item opens the system notification settings for this app's package.
        settings.onPreferenceTreeClick(settings.findPreference("alertRingtone")!!)
        val notificationSettings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notificationSettings.action)
        assertEquals(app.packageName, notificationSettings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }
}
