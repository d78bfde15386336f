/*
 * Supplies the widget's collection with a CoinWidgetFactory built on the application context,
 * ignoring the contents of the bind intent.
 */
package org.telribex.coinalertme.widget

import android.content.Intent
import android.widget.RemoteViewsService
import widget.CoinWidgetFactory

class CoinalertWidgetRemoteViewsService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = CoinWidgetFactory(applicationContext)
}
