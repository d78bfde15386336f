/*
 * Refreshes every CoinalertWidget instance each time the service is started, for example by
 * BootReceiver's alarm. It builds one RemoteViews from the widget layout and shows the offline
 * indicator when there is no connectivity. It then binds the list to
 * CoinalertWidgetRemoteViewsService and pushes the same views to all widget ids.
 */
package org.telribex.coinalertme.services

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.view.View
import android.widget.RemoteViews
import app.util.logDebug
import app.data.Network
import org.telribex.coinalertme.R
import org.telribex.coinalertme.widget.CoinalertWidget
import org.telribex.coinalertme.widget.CoinalertWidgetRemoteViewsService

class CoinalertService: Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logDebug("started")
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, CoinalertWidget::class.java)
        val remoteViews = RemoteViews(packageName, R.layout.coinalert_widget)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        val svcIntent = Intent(this, CoinalertWidgetRemoteViewsService::class.java)

        // The status view is shown when offline and hidden when online, so each run undoes the
        // previous run's state.
        if(!Network.connectivity.isOnline(applicationContext)){
            remoteViews.setViewVisibility(R.id.onlineStatus, View.VISIBLE)
        }else {
            remoteViews.setViewVisibility(R.id.onlineStatus, View.GONE)
        }

        remoteViews.setRemoteAdapter(R.id.listView, svcIntent)
        // This asks each widget's list adapter to reload its items, so the data refreshes even
        // when the adapter intent has not changed.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView)
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews)
        // The base implementation's return value sets the restart behaviour; nothing here calls
        // stopSelf, so the service keeps running after the update.
        return super.onStartCommand(intent, flags, startId)
    }
}
