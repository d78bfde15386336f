/*
 * Logs every lifecycle callback with the concrete subclass name and ties a subscription container
 * to the resumed period. The container is unsubscribed in onPause and replaced in onResume.
 */
package app.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import rx.subscriptions.CompositeSubscription
import app.util.logTrace

open class BaseFragment : Fragment() {

    /**
     * Created with the fragment, so an onPause that runs before any onResume still has an instance
     * to unsubscribe.
     */
    private var compositeSubscription = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logTrace("onCreate()", javaClass.name)
    }

    override fun onDestroy() {
        super.onDestroy()

        logTrace("onDestroy()", javaClass.name)
    }

    override fun onPause() {
        super.onPause()

        compositeSubscription.unsubscribe()

        logTrace("onPause()", javaClass.name)
    }

    override fun onResume() {
        super.onResume()

        // Each resume gets a new CompositeSubscription; the one ended in onPause is dropped, never
        // resumed.
        compositeSubscription = CompositeSubscription()

        logTrace("onResume()", javaClass.name)
    }

    override fun onStart() {
        super.onStart()

        logTrace("onStart()", javaClass.name)
    }

    override fun onStop() {
        super.onStop()

        logTrace("onStop()", javaClass.name)
    }

}
