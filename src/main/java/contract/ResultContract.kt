package contract

import android.content.Context
import android.content.Intent

/**
 * A contract specifying that an activity can be called with an input of type `I` and produce
 * an output of type `O`.
 *
 * A contract returns `null` from [getSynchronousResult] unless it can provide an `O`
 * directly without launching an external activity.
 */
abstract class ResultContract<I, O> {

    /**
     * Creates the [Intent] that launches the activity for the given input.
     */
    abstract fun createIntent(context: Context, input: I): Intent

    /**
     * A synchronous mechanism to produce an `O` for a given input.
     *
     * While most contracts will not implement this method (returning `null` instead),
     * this enables contracts that sometimes launch an activity and sometimes do not.
     *
     * @return A non-null value (boxed into a [SyncResult]) if there is a synchronous
     * result for `input`. `null` otherwise.
     */
    open fun getSynchronousResult(context: Context, input: I): SyncResult<O>? {
        // Null means "launch the activity". A real result is wrapped in SyncResult, so a contract
        // whose `O` is nullable can still return null as a synchronous result.
        return null
    }

    /**
     * Convert the given [Intent] (and resultCode) into its corresponding `O` result
     * type.
     */
    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * The result container for
     * [getSynchronousResult]
     */
    class SyncResult<T>(val value: T)
}
