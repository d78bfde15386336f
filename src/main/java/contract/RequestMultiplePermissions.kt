package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * A [ResultContract] to request multiple permissions. The input is an array of `String`
 * permissions; the result maps each permission to whether it has been granted.
 */
class RequestMultiplePermissions : ResultContract<Array<String>, Map<String, Boolean>>() {

    companion object {
        private const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"

        private const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"

        private const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"

        /**
         * Builds the same intent as the instance method but needs no Context. The permissions go
         * under EXTRA_PERMISSIONS, which parseResult reads back.
         */
        fun createIntent(input: Array<String>): Intent =
            Intent(ACTION_REQUEST_PERMISSIONS)
                .putExtra(EXTRA_PERMISSIONS, input)
    }

    override fun createIntent(context: Context, input: Array<String>) =
        createIntent(input)

    /**
     * If no permissions are requested or all of the given permissions have been granted,
     * this contract returns a result without launching an external Activity.
     */
    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): ResultContract.SyncResult<Map<String, Boolean>>? {
        // An empty request never launches anything and yields an empty map.
        if (input.isEmpty()) {
            return ResultContract.SyncResult<Map<String, Boolean>>(emptyMap())
        }
        var allGranted = true
        for (p in input) {
            // One missing permission is enough to need the launch, so the loop stops at the first.
            if (ContextCompat.checkSelfPermission(
                    context,
                    p
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                allGranted = false
                break
            }
        }
        if (allGranted) {
            // Every requested permission maps to true, e.g. [CAMERA, RECORD_AUDIO] gives
            // {CAMERA=true, RECORD_AUDIO=true}.
            return ResultContract.SyncResult<Map<String, Boolean>>(
                input.associate { it to true }
            )
        }
        // At least one permission is missing, so the caller must launch the request.
        return null
    }

    /**
     * Returns an empty map unless the `resultCode` is `Activity#RESULT_OK` and the intent
     * carries both the permissions and their grant results.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        val grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)
        // A cancelled result, a null intent or a missing extra all give an empty map, never an
        // exception.
        if (grantResults == null || permissions == null) return emptyMap()
        val size = grantResults.size
        val result: MutableList<Boolean> = ArrayList(size)
        for (grantResult in grantResults) {
            result.add(grantResult == PackageManager.PERMISSION_GRANTED)
        }
        // zip stops at the shorter list. Three permissions with two grant codes give a two-entry
        // map. A duplicated permission keeps its last result.
        return permissions.asList().zip(result).toMap()
    }
}
