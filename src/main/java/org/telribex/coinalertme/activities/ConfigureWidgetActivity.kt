/*
 * Lets the user pick which optional columns a home-screen widget shows, saves the choice in
 * PrefStore and returns the widget id to the widget host with a result code. onCreate first checks
 * for a stored "HASH". If it is missing, a non-cancelable dialog appears whose two buttons both
 * finish the activity as cancelled, and the OK button first opens LoginActivity. onCreate then
 * reads the widget id from the launch extras and wires the save and cancel buttons. Both handlers
 * share that id and one result Intent.
 */
package org.telribex.coinalertme.activities

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RemoteViews
import android.widget.Spinner
import androidx.core.content.ContextCompat
import app.base.BaseActivity
import app.data.PrefStore
import app.dialogs.createDialog
import app.nav.ActivityLauncher
import org.telribex.coinalertme.R

class ConfigureWidgetActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configure_widget)
        // An empty "HASH" value counts as not logged in.
        val isAuthorized = PrefStore.get<String>("HASH").isNotEmpty()

        if (!isAuthorized) {
            val dialog = createDialog(
                getString(R.string.text_normal_not_authorized),
                getString(R.string.text_normal_please_login)) {
                positiveButton(android.R.string.ok) {
                    ActivityLauncher.launch(this@ConfigureWidgetActivity, LoginActivity::class.java)
                    setResult(RESULT_CANCELED)
                    finish()
                }

                negativeButton(android.R.string.no) {
                    it.dismiss()
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }.build()
            // With cancel turned off, the dialog closes only through its two buttons, and each of
            // them finishes the activity with RESULT_CANCELED.
            dialog.setCancelable(false)
            dialog.show()
        }

        val extras = intent.extras
        // widgetId is null only when the intent has no extras at all; with extras but no id key it
        // becomes INVALID_APPWIDGET_ID.
        val widgetId: Int? = extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val resultIntent = Intent()

        var btnBg = findViewById<Button>(R.id.cancelButton).background
        // SRC_ATOP paints grey over the background's own pixels, so its shape and transparency
        // stay and only the colour changes.
        btnBg.setColorFilter(ContextCompat.getColor(this, R.color.grey800), PorterDuff.Mode.SRC_ATOP)
        findViewById<Button>(R.id.cancelButton).background = btnBg

        // set onClick handlers
        findViewById<Button>(R.id.saveButton).setOnClickListener { onSaveClick(widgetId, resultIntent, it) }
        findViewById<Button>(R.id.cancelButton).setOnClickListener { onCancelClick(resultIntent, widgetId, it) }
    }

    /**
     * Spinner positions are stored as raw indexes, and position 0 means that column is off.
     */
    private fun onSaveClick(widgetId: Int?, resultIntent: Intent, view: View) {
        val thirdColumn = findViewById<Spinner>(R.id.thirdColumnSpinner)
        PrefStore.put("THIRD_COLUMN_TYPE", thirdColumn.selectedItemPosition)
        val fourthColumn = findViewById<Spinner>(R.id.fourthColumnSpinner)
        PrefStore.put("FOURTH_COLUMN_TYPE", fourthColumn.selectedItemPosition)
        val fifthColumn = findViewById<Spinner>(R.id.fifthColumnSpinner)
        PrefStore.put("FIFTH_COLUMN_TYPE", fifthColumn.selectedItemPosition)

        // save columnsCount to preferences
        var columnsCount = 2
        // Two columns are always counted and each non-zero spinner adds one, giving 2 to 5; for
        // example, positions 0, 3 and 1 give 4.
        if (thirdColumn.selectedItemPosition != 0) columnsCount += 1
        if (fourthColumn.selectedItemPosition != 0) columnsCount += 1
        if (fifthColumn.selectedItemPosition != 0) columnsCount += 1
        PrefStore.put("COLUMNS_COUNT", columnsCount)

        // refresh widget
        if (widgetId != null) {
            val manager = AppWidgetManager.getInstance(this)
            val widgetUpdate =
                    RemoteViews(packageName, R.layout.coinalert_widget)
            // Pushes a freshly inflated widget layout; no column data is set on it here.
            manager.updateAppWidget(widgetId, widgetUpdate)
        }

        // finish activity with valid resultCode
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // RESULT_OK together with the id tells the host that the widget was configured and may be
        // placed.
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun onCancelClick(resultIntent: Intent, widgetId: Int?, view: View) {
        // finish activity with invalid resultCode
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_CANCELED, resultIntent)
        finish()
    }
}
