/*
 * Shows a preference screen inflated from XML and reacts to changes in the shared preferences it
 * edits. The fragment registers itself as a change listener in onResume and removes itself in
 * onStop. While registered, a language change prompts for an app restart, and a new widget update
 * interval reschedules the repeating alarm that starts the widget service. Tapping the ringtone
 * entry opens the system notification settings for this app package.
 */
package app.fragments

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.dialogs.createConfirm
import app.util.getStringPreference
import app.util.logWarning
import app.util.restartApp
import org.telribex.coinalertme.R
import org.telribex.coinalertme.services.CoinalertService
import org.telribex.coinalertme.widget.CoinalertWidget

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onResume() {
        super.onResume()

        // The listener is this fragment, and registration repeats on every resume.
        preferenceManager.sharedPreferences !!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()

        // Unregistering in onStop rather than onPause means changes made while paused but still
        // started reach the fragment.
        preferenceManager.sharedPreferences !!.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // The action and extra key are the string forms of the platform notification-settings
        // constants. The click still falls through to super, so the normal preference handling
        // runs too.
        if (preference.key.equals("alertRingtone")) {
            startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("android.provider.extra.APP_PACKAGE", requireContext().packageName))
        }

        return super.onPreferenceTreeClick(preference)
    }

    /**
     * Keys other than the two handled below, including a null key, are ignored.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        when (key) {
            "appLanguage" -> requireContext().createConfirm(R.string.text_long_restart_app_message, R.string.text_normal_lang_changed) {
                positiveButton(android.R.string.ok, RestartPrompt(this@SettingsFragment)::handleClick)
                negativeButton(android.R.string.no, DismissPrompt::dismissDialog)
                setCancelable(false)
            }.show()
            "widgetUpdateInterval" -> {
                val widgetManager = AppWidgetManager.getInstance(requireContext())
                // Only widgets of this provider count; with none placed, the alarm and service are
                // left untouched.
                val widgetIds = widgetManager.getAppWidgetIds(ComponentName(requireContext(), CoinalertWidget::class.java))

                // Reschedule the widget update service with the new interval (minutes)
                if (widgetIds.isNotEmpty()) {
                    logWarning("restarting pendingIntent")

                    val intent = Intent(requireContext(), CoinalertService::class.java)

                    // cancel only removes an alarm whose PendingIntent matches this one's request
                    // code and intent.
                    val pendingIntent = (PendingIntent.getService(
                            activity?.applicationContext, 99999, intent, PendingIntent.FLAG_IMMUTABLE))

                    // Stops any running instance before the alarm is rescheduled.
                    requireContext().stopService(intent)

                    (requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager).apply {
                        cancel(pendingIntent)
                        // The first run fires immediately, and the interval is the preference in
                        // minutes turned into milliseconds: "15" gives 15*60*1000 = 900000. A
                        // non-numeric value makes toLong throw. ELAPSED_REALTIME does not wake the
                        // device, so an alarm that falls due during sleep is delivered on wake.
                        setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                                getStringPreference("widgetUpdateInterval", requireContext()).toLong()*60*1000, pendingIntent)
                    }
                }
            }
        }

    }

    /**
     * Inflates fragment_preference, rooted at rootKey when one is given.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.fragment_preference, rootKey)
    }

    /**
     * Restart target for the language prompt's OK button; it is skipped when the fragment has no
     * activity.
     */
    class RestartPrompt(private val fragment: SettingsFragment) {

        fun handleClick(dialog: DialogInterface) {
            fragment.activity?.restartApp()
        }

    }

    /**
     * Closes the prompt; the changed language stays saved in preferences.
     */
    object DismissPrompt {

        fun dismissDialog(dialog: DialogInterface) {
            dialog.dismiss()
        }

    }

}
