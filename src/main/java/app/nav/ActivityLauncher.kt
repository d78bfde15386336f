/*
 * Starts the given activity class from the given context with a bare explicit Intent, with no
 * extras or flags.
 */
package app.nav

import android.app.Activity
import android.content.Context
import android.content.Intent

object ActivityLauncher {

    fun launch(context: Context, activity: Class<out Activity>) {
        context.startActivity(Intent(context, activity))
    }
}
