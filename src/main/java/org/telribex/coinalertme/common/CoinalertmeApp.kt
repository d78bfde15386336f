/*
 * Sets up process-wide services at startup: a logging tree, the app initializer, the preference
 * store and the shared HTTP client. It then fixes the UI language. The language defaults to the
 * device language code, and configuration changes reapply the chosen locale.
 */
package org.telribex.coinalertme.common

import android.content.res.Configuration
import android.preference.PreferenceManager
import android.text.TextUtils
import androidx.multidex.MultiDexApplication
import app.locale.LocaleUtils
import app.data.PrefStore
import app.init.AppInitializer
import app.util.CrashlyticsTree
import app.util.getStringPreference
import app.util.savePreference
import org.telribex.coinalertme.network.SecureHttpClient
import timber.log.Timber
import java.util.Locale

class CoinalertmeApp : MultiDexApplication() {

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		LocaleUtils.updateConfiguration(this, newConfig)
	}

	override fun onCreate() {
		super.onCreate()

		Timber.plant(CrashlyticsTree())

		AppInitializer.create(this).start()
		PrefStore.init()
		// Must run before any CoinalertApi is built, because that class reads
		// SecureHttpClient.instance with !!.
		SecureHttpClient.init(this)

		var locale = Locale.getDefault().toString()
		// Keeps only the language part, for example "en_US" becomes "en". A locale with no "_"
		// stays whole.
		locale = locale.split("_")[0]

        // Stores the device language only while no value is saved, so a saved choice is never
        // overwritten.
        if (TextUtils.isEmpty(getStringPreference("appLanguage", this))) {
			savePreference("appLanguage", this, locale)
		}

		val language = PreferenceManager
				.getDefaultSharedPreferences(this).getString("appLanguage", locale)

		LocaleUtils.setLocale(Locale(language.toString()))

		val conf = baseContext.resources.configuration
		LocaleUtils.updateConfiguration(this, conf)
	}

}
