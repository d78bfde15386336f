package app.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import rx.subscriptions.CompositeSubscription as ResumeHelper
import app.util.logTrace

open class BaseFragment : Fragment() {

    private var resumeHelper = ResumeHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Logging the concrete class name tells subclasses apart in the lifecycle trace.
        logTrace("onCreate()", javaClass.name)
    }

    override fun onDestroy() {
        super.onDestroy()

        logTrace("onDestroy()", javaClass.name)
    }

    override fun onPause() {
        super.onPause()

        resumeHelper.unsubscribe()

        logTrace("onPause()", javaClass.name)
    }

    override fun onResume() {
        super.onResume()

        // Each resume gets a new ResumeHelper; the one paused in onPause is dropped, never
        // resumed.
        resumeHelper = ResumeHelper()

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
