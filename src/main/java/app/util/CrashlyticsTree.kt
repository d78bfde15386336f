package app.util

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/** A tree which logs important information for crash reporting. */
class CrashlyticsTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Only the throwable's message is sent as a breadcrumb. The `message` argument itself is
        // never forwarded.
        val crashlytics = FirebaseCrashlytics.getInstance()

        // Set log message
        t?.message?.let { msg ->
            crashlytics.log(msg)
        }

        // Log errors to Crashlytics.
        if (priority >= Log.WARN && t != null) {
            // Exceptions are recorded only at WARN or above and only when a throwable is present.
            crashlytics.recordException(t)
        }
    }
}
