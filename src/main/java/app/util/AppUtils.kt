/*
 * Top-level helpers for creating the alerts notification channel, Timber logging wrappers, button
 * and view state, string values in the default SharedPreferences, delayed posting, restarting the
 * app through SplashActivity, and long snackbars. They keep no state of their own. The preference
 * helpers use the same default SharedPreferences that PrefStore opens, so keys written through
 * either one can be read through the other.
 */
package app.util

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import org.telribex.coinalertme.R
import org.telribex.coinalertme.activities.SplashActivity
import timber.log.Timber

/** Creates the high-importance "alerts" notification channel unless it already exists. */
@RequiresApi(Build.VERSION_CODES.O)
fun createAlertsChannel(context: Context) {
    val notificationManager = context.getSystemService(NotificationManager::class.java)

    // The id of the channel.
    val id = "alerts"

    // Check if the notification channel is already created or not
    val notificationChannel = notificationManager.getNotificationChannel(id)
    // Once a channel exists, the user controls its importance. Returning early keeps this call
    // idempotent, and changing the values below won't affect existing installs.
    if (notificationChannel != null) {
        // If already created,
        // no need to recreate it
        return
    }

    // The user visible name of the channel.
    val name = "Alerts"

    // The user visible description of the channel.
    val description = "Channel for user alerts"
    // IMPORTANCE_HIGH lets these alerts make sound and appear as heads-up notifications.
    val importance = NotificationManager.IMPORTANCE_HIGH
    val mChannel = NotificationChannel(id, name, importance)

    // Configure the notification channel.
    mChannel.description = description
    notificationManager.createNotificationChannel(mChannel)
}

/**
 * Each wrapper sets a one-time tag for the next Timber call; with the default null, the planted
 * trees choose their own tag.
 */
fun logDebug(any: Any?, tag: String? = null) {
    // A null value is logged as the text "null".
    Timber.tag(tag).d(any.toString())
}

fun logInfo(any: Any?, tag: String? = null) {
    Timber.tag(tag).i(any.toString())
}

fun logTrace(name: String, className: String) {
    // Produces lines such as "app.MainActivity - onResume()".
    Timber.d("$className - $name")
}

fun logWarning(any: Any?, tag: String? = null) {
    Timber.tag(tag).w(any.toString())
}

fun logVerbose(any: Any?, tag: String? = null) {
    Timber.tag(tag).v(any.toString())
}

fun logError(any: Any?, tag: String? = null) {
    Timber.tag(tag).e(any.toString())
}

/**
 * Logs the throwable itself at error level with its stack trace, unlike logError, which logs only
 * toString.
 */
fun showError(throwable: Throwable) {
    Timber.e(throwable)
}

/**
 * setBackgroundColor replaces the button's background drawable with a flat color; enableButton is
 * the counterpart that re-enables the button with green400.
 */
fun Button.disableButton() {
    val button = this
    button.isEnabled = false
    button.setBackgroundColor(
        ContextCompat.getColor(
            button.context,
            R.color.blueGrey700
        )
    )
}

fun Button.enableButton() {
    val button = this
    button.isEnabled = true
    button.setBackgroundColor(
        ContextCompat.getColor(
            button.context,
            R.color.green400
        )
    )
}

fun EditText.getTextString(): String = text.toString()

/**
 * getString throws ClassCastException if the key holds something other than a String, such as an
 * Int written through PrefStore.put.
 */
fun getStringPreference(key: String, context: Context, default: String = ""): String {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // Converts the platform String? to String. With the non-null default, a missing key returns
    // `default`.
    return prefs.getString(key, default).toString()
}

/**
 * GONE removes the view from layout as well as from sight; a null receiver is ignored, and show
 * reverses this with VISIBLE.
 */
inline fun View?.hide() {
    this?.visibility = View.GONE
}

fun postDelayed(delayMillis: Long, action: () -> Unit) {
    // Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
    // usually main.
    Handler().postDelayed({ action() }, delayMillis)
}

fun Context.restartApp(context: Context = this) {
    // Cookies are cleared first so the restarted WebView does not reuse the old session.
    CookieManager.getInstance().removeAllCookies(null)
    val mStartActivity = Intent(context, SplashActivity::class.java)
    // NEW_TASK is required when `context` is not an Activity.
    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(mStartActivity)
    // Finishing applies only to an Activity; other contexts are simply left to the process exit
    // below.
    if (context is Activity) {
        context.finish()
    }
    // This kills the process, so nothing after it runs. The splash start was already handed to the
    // system and happens in a new process.
    Runtime.getRuntime().exit(0)
}

fun savePreference(key: String, context: Context, value: String) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // apply() writes asynchronously, so the value is visible in memory at once but on disk later.
    prefs.edit().putString(key, value).apply()
}

inline fun View?.show() {
    this?.visibility = View.VISIBLE
}

fun showSnackbar(view: View?, @StringRes messageRes: Int) {
    // A null view shows nothing.
    view?.let {
        Snackbar.make(it, messageRes, Snackbar.LENGTH_LONG).show()
    }
}

/**
 * Same as showSnackbar, but takes literal text instead of a string resource.
 */
fun showSnackbarText(view: View?, text: CharSequence) {
    view?.let {
        Snackbar.make(it, text, Snackbar.LENGTH_LONG).show()
    }
}
