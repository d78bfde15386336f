/*
 * Wraps AlertDialog.Builder so a caller creates a dialog with a message and title, sets buttons
 * and cancelability inside an init lambda, then calls build or show. createConfirm resolves both
 * string resources first and defers to createDialog. Neither extension creates or shows the dialog
 * itself.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes

class DialogBuilder(context: Context, message: CharSequence, title: CharSequence) {

    private val builder = AlertDialog.Builder(context).setMessage(message).setTitle(title)

    /**
     * The click's button index is dropped, and only the dialog reaches onClick.
     */
    fun positiveButton(@StringRes text: Int, onClick: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClick(dialog) }
    }

    fun negativeButton(@StringRes text: Int, onClick: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClick(dialog) }
    }

    fun setCancelable(cancelable: Boolean) {
        builder.setCancelable(cancelable)
    }

    fun build(): AlertDialog = builder.create()

    /**
     * show creates the dialog and displays it at once, while build only creates it.
     */
    fun show(): AlertDialog = builder.show()
}

fun Context.createDialog(message: String, title: String, init: DialogBuilder.() -> Unit) =
    DialogBuilder(this, message, title).apply(init)

fun Context.createConfirm(@StringRes message: Int, @StringRes title: Int, init: DialogBuilder.() -> Unit) =
    createDialog(getString(message), getString(title), init)
