/*
 * setLocale must run before either updateConfiguration call has any effect; until then locale is
 * null and both return without changing anything.
 */
package app.locale

import android.app.Application
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import java.util.Locale

/** Keeps the language the app runs in and applies it to the application and each activity. */
object LocaleUtils {

    private var locale: Locale? = null

    fun setLocale(newLocale: Locale) {
        locale = newLocale
        // This also changes the JVM default, which Locale-dependent formatting uses when no
        // explicit Locale is given.
        Locale.setDefault(newLocale)
    }

    fun updateConfiguration(app: Application, config: Configuration) {
        val appLocale = locale ?: return
        // Copies config so the caller's Configuration object is left unmodified.
        val configuration = Configuration(config)
        configuration.setLocale(appLocale)
        app.resources.updateConfiguration(configuration, app.resources.displayMetrics)
    }

    /** For an activity before its base context is attached. */
    fun updateConfiguration(activity: ContextThemeWrapper) {
        val appLocale = locale ?: return
        activity.applyOverrideConfiguration(Configuration().apply { setLocale(appLocale) })
    }
}
