package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * A [ResultContract] to directly start an [Activity][android.app.Activity] given
 * a complete [Intent].
 */
class StartIntentContract : ResultContract<Intent, ActivityResult>() {

    /**
     * The caller's intent is launched as given.
     */
    override fun createIntent(context: Context, input: Intent) = input

    /**
     * The code and data are passed back raw, with nothing parsed.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
}
