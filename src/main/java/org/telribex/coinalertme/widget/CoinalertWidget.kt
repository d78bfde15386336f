/*
 * Reacts to every widget update by arming one repeating alarm that starts CoinalertService. The
 * alarm's period is taken from the widgetUpdateInterval preference, in minutes.
 */
package org.telribex.coinalertme.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.util.getStringPreference
import org.telribex.coinalertme.services.CoinalertService

/** Schedules CoinalertService on the widget's repeating alarm, the one BootReceiver sets again. */
class CoinalertWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The preference is a string of minutes; a missing or non-numeric value such as "" becomes
        // 1, and "15" becomes a 900000 ms period below.
        val interval = getStringPreference("widgetUpdateInterval", context).toLongOrNull() ?: 1
        // A fixed request code and an equal Intent yield the same PendingIntent on each update, so
        // setRepeating replaces the earlier alarm instead of adding another. ELAPSED_REALTIME does
        // not wake the device, and the first run is due immediately.
        val pendingIntent = PendingIntent.getService(context.applicationContext, 99999,
            Intent(context, CoinalertService::class.java), PendingIntent.FLAG_IMMUTABLE)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval * 60 * 1000, pendingIntent)
    }
}
