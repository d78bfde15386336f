/*
 * Covers the home screen widget: its configuration activity, the repeating alarm that starts
 * CoinalertService, rescheduling after boot, the offline banner and the rows built by
 * CoinalertWidgetRemoteViewsService. Widgets come from the shadow AppWidgetManager, whose
 * createWidget also runs the provider's update, and each test sets state through PrefStore or
 * default shared preferences before acting. serviceAlarmInterval requires exactly one alarm aimed
 * at the service, so placing a second widget must replace the earlier alarm rather than add
 * another.
 */
package org.telribex.coinalertme

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.data.PrefStore
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.telribex.coinalertme.activities.ConfigureWidgetActivity
import org.telribex.coinalertme.activities.LoginActivity
import org.telribex.coinalertme.network.CoinalertApiManager
import org.telribex.coinalertme.receivers.BootReceiver
import org.telribex.coinalertme.services.CoinalertService
import org.telribex.coinalertme.widget.CoinalertWidget
import org.telribex.coinalertme.widget.CoinalertWidgetRemoteViewsService

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadowed by Robolectric, so widgets can be created and bound and their RemoteViews read
     * back.
     */
    private val widgets = AppWidgetManager.getInstance(app)
    private val alarms = app.getSystemService(AlarmManager::class.java)

    /**
     * Launches configuration for a widget id the way the launcher does, through
     * EXTRA_APPWIDGET_ID.
     */
    private fun configure(widgetId: Int) = Robolectric.buildActivity(ConfigureWidgetActivity::class.java,
        Intent(app, ConfigureWidgetActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()

    private fun bindWidget() {
        shadowOf(widgets).setAllowedToBindAppWidgets(true)
        // Binding alone runs no provider update, so no alarm exists until something else schedules
        // one; the boot test relies on that.
        widgets.bindAppWidgetIdIfAllowed(7, ComponentName(app, CoinalertWidget::class.java))
    }

    /** The one alarm set, which must start CoinalertService with request code 99999: its interval. */
    private fun serviceAlarmInterval(): Long {
        val alarm = shadowOf(alarms).scheduledAlarms.single()
        val operation = shadowOf(alarm.operation)
        assertEquals(CoinalertService::class.java.name, operation.savedIntent.component!!.className)
        assertEquals(99999, operation.requestCode)
        return alarm.interval
    }

    @Test
    fun configurationWhileLoggedOutAsksToLogIn() {
        // An empty HASH means logged out, so the activity asks through a dialog to log in.
        PrefStore.put("HASH", "")
        val activity = configure(3)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Both answers leave RESULT_CANCELED, which tells the launcher not to add the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        val other = configure(3)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
        assertTrue(other.isFinishing)
    }

    @Test
    fun configurationSavesColumnsOrCancels() {
        PrefStore.put("HASH", "h1")
        val widgetId = shadowOf(widgets).createWidget(CoinalertWidget::class.java, R.layout.coinalert_widget)
        val activity = configure(widgetId)
        // Spinner positions are stored as column types: the third column keeps its default 0, the
        // fourth becomes 3, the fifth 1, and COLUMNS_COUNT is 4.
        activity.findViewById<Spinner>(R.id.fourthColumnSpinner).setSelection(3)
        activity.findViewById<Spinner>(R.id.fifthColumnSpinner).setSelection(1)
        activity.findViewById<Button>(R.id.saveButton).performClick()

        assertEquals(listOf(0, 3, 1, 4), listOf("THIRD_COLUMN_TYPE", "FOURTH_COLUMN_TYPE", "FIFTH_COLUMN_TYPE", "COLUMNS_COUNT").map { PrefStore.get<Int>(it) })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result echoes the widget id, which the platform needs in order to add the configured
        // widget.
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)

        val cancelled = configure(widgetId)
        cancelled.findViewById<Button>(R.id.cancelButton).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun placingAWidgetSchedulesTheUpdateAlarm() {
        shadowOf(widgets).createWidget(CoinalertWidget::class.java, R.layout.coinalert_widget)
        // The default is one minute, 60000 ms; widgetUpdateInterval 5 gives 5 * 60000 = 300000 ms
        // when the next widget is placed.
        assertEquals(60_000L, serviceAlarmInterval())

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widgetUpdateInterval", "5").commit()
        shadowOf(widgets).createWidget(CoinalertWidget::class.java, R.layout.coinalert_widget)
        assertEquals(300_000L, serviceAlarmInterval())
    }

    @Test
    fun bootSetsTheAlarmAgainOnlyWithAWidget() {
        // With no widget there is no alarm. Once a widget is bound, a package-replaced broadcast
        // still schedules nothing, and only boot completed sets the one-minute alarm.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())

        bindWidget()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(60_000L, serviceAlarmInterval())
    }

    @Test
    fun updateServiceTogglesOfflineBannerAndBindsTheList() {
        val widgetId = shadowOf(widgets).createWidget(CoinalertWidget::class.java, R.layout.coinalert_widget)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network info is saved so it can be restored after no connection is simulated
        // with null.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // Each service start must redraw the widget: onlineStatus is visible while offline and
        // gone once the network is back.
        Robolectric.buildService(CoinalertService::class.java).create().startCommand(0, 1)
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(widgetId).findViewById<View>(R.id.onlineStatus).visibility)

        connectivity.setActiveNetworkInfo(online)
        Robolectric.buildService(CoinalertService::class.java).create().startCommand(0, 2)
        val view = shadowOf(widgets).getViewFor(widgetId)
        assertEquals(View.GONE, view.findViewById<View>(R.id.onlineStatus).visibility)
    }

    @Test
    fun rowsShowTheUsersPairsPricesAndChosenColumns() {
        val server = TestServer.server
        // A real anonymous account on the test server supplies the four rows and their prices.
        PrefStore.put("HASH", CoinalertApiManager().startAnonymous("widget-device", "t").toBlocking().first().data.hash)
        PrefStore.put("COLUMNS_COUNT", 5)
        // Five columns, with types 1, 2 and 4 filling the third to fifth.
        PrefStore.put("THIRD_COLUMN_TYPE", 1)
        PrefStore.put("FOURTH_COLUMN_TYPE", 2)
        PrefStore.put("FIFTH_COLUMN_TYPE", 4)
        val service = Robolectric.buildService(CoinalertWidgetRemoteViewsService::class.java).create().get()
        val factory = service.onGetViewFactory(Intent(app, CoinalertWidgetRemoteViewsService::class.java))
        factory.onCreate()
        factory.onDataSetChanged()
        assertEquals(4, factory.count)

        // Inflates the RemoteViews into a throwaway FrameLayout parent so the row's TextViews can
        // be read.
        fun row(position: Int): View = factory.getViewAt(position)!!.apply(app, FrameLayout(app))
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text
        val btc = row(0)
        assertEquals(listOf("BTC/USD", "EXMO", "43250.5$", "152.3 btc", "44010.00$", "0.12%/15min"),
            listOf(R.id.pair, R.id.stockExchange, R.id.price, R.id.option, R.id.option2, R.id.option3).map { text(btc, it).toString() })
        // The price keeps its quote unit: $ on row 0, ₽ on row 2, btc on row 3.
        assertEquals("6120.0₽", text(row(2), R.id.price).toString())
        assertEquals("0.1 btc", text(row(3), R.id.price).toString())

        // Column types are read on each getViewAt, so a PrefStore change shows in the next row
        // built without onDataSetChanged.
        PrefStore.put("THIRD_COLUMN_TYPE", 3)
        PrefStore.put("FOURTH_COLUMN_TYPE", 5)
        PrefStore.put("FIFTH_COLUMN_TYPE", 6)
        val eth = row(1)
        assertEquals(listOf("2250.50€", "0.3%/1h", "0.75%/12h"), listOf(R.id.option, R.id.option2, R.id.option3).map { text(eth, it).toString() })
        // Change columns are colored by a ForegroundColorSpan at the start of the text: the 1-hour
        // column is red on row 0 and green on the ETH row.
        assertEquals(Color.RED, (text(row(0), R.id.option2) as Spanned).getSpans(0, 1, ForegroundColorSpan::class.java).single().foregroundColor)
        assertEquals(Color.GREEN, (text(eth, R.id.option2) as Spanned).getSpans(0, 1, ForegroundColorSpan::class.java).single().foregroundColor)

        // Type 0 hides its column and type 7 gives the 24-hour change; row 2's 15-minute value is
        // white.
        PrefStore.put("THIRD_COLUMN_TYPE", 7)
        PrefStore.put("FOURTH_COLUMN_TYPE", 0)
        PrefStore.put("FIFTH_COLUMN_TYPE", 4)
        val hidden = row(2)
        assertEquals("0.9%/24h", text(hidden, R.id.option).toString())
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.option2).visibility)
        assertEquals(Color.WHITE, (text(hidden, R.id.option3) as Spanned).getSpans(0, 1, ForegroundColorSpan::class.java).single().foregroundColor)

        // COLUMNS_COUNT picks the row layout; 6, which is above five, still gets the five-column
        // layout.
        for ((count, layout) in listOf(2 to R.layout.item_widget_2i, 3 to R.layout.item_widget_3i, 4 to R.layout.item_widget_4i, 6 to R.layout.item_widget_5i)) {
            PrefStore.put("COLUMNS_COUNT", count)
            assertEquals(layout, factory.getViewAt(0)!!.layoutId)
        }

        // An unknown HASH makes the background reload fail; the error reaches the Crashlytics log
        // and the four rows loaded before stay.
        PrefStore.put("HASH", "no-such-account")
        factory.onDataSetChanged()
        waitFor { "Unknown account" in FirebaseCrashlytics.getInstance().logs }
        assertEquals(4, factory.count)
    }
}
