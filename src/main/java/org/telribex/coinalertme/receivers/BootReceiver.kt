/*
 * After the device boots, sets up again the repeating alarm that starts CoinalertService, but only
 * when at least one CoinalertWidget is placed on a home screen.
 */
package org.telribex.coinalertme.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.util.getStringPreference
import org.telribex.coinalertme.services.CoinalertService
import org.telribex.coinalertme.widget.CoinalertWidget

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            val appWidgetManager = AppWidgetManager.getInstance(ctx)
            val componentName = ComponentName(ctx, CoinalertWidget::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            if (appWidgetIds.isNotEmpty()){
                // The interval is stored as a string number of minutes, and an empty or
                // non-numeric value keeps the default of 1. For example, "15" gives 15 * 1000 * 60
                // = 900000 ms between runs.
                var intervalStr = getStringPreference("widgetUpdateInterval", ctx)
                var interval: Long = 1
                if (intervalStr.isNotEmpty() && intervalStr.toLongOrNull() != null){
                    interval = intervalStr.toLong()
                }
                val am =
                    ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // ELAPSED_REALTIME does not wake the device, and the first trigger is the current
                // time, so the service runs right away. Request code 99999 and the service intent
                // identify this PendingIntent.
                am.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    interval * 1000 * 60,
                    PendingIntent.getService(
                        ctx.applicationContext, 99999,
                        Intent(ctx, CoinalertService::class.java),
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }

        }
    }
}
