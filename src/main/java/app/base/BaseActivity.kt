/*
 * Serves as a base activity that logs every lifecycle callback with the runtime class name and
 * calls LocaleUtils.updateConfiguration and enables vector drawables from resources at
 * construction. It keeps one CompositeSubscription per foreground period: onResume installs a
 * fresh one and onPause unsubscribes it, so subclasses add their subscriptions between those two
 * callbacks.
 */
package app.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.locale.LocaleUtils
import rx.subscriptions.CompositeSubscription
import app.util.logTrace

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    val views = mutableMapOf<Int, View>()
    /**
     * Subclasses can read this but only this class can replace it; between onPause and the next
     * onResume it holds an already unsubscribed composite.
     */
    var compositeSubscription = CompositeSubscription()
        private set

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        logTrace("onCreate()", "${javaClass.name}")
    }

    override fun onDestroy() {
        super.onDestroy()
        logTrace("onDestroy()", "${javaClass.name}")
    }

    override fun onPause() {
        super.onPause()
        // Ends this resume's subscriptions. A fresh CompositeSubscription replaces them on the next
        // onResume, so each foreground period has its own.
        compositeSubscription.unsubscribe()
        logTrace("onPause()", "${javaClass.name}")
    }

    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onPostCreate(savedInstanceState, persistentState)
        logTrace("onPostCreate()", "${javaClass.name}")
    }

    override fun onResume() {
        super.onResume()
        // A new composite is needed each time because an unsubscribed CompositeSubscription cannot
        // be reused; anything added to it would be unsubscribed at once.
        compositeSubscription = CompositeSubscription()
        logTrace("onResume()", "${javaClass.name}")
    }

    override fun onStart() {
        super.onStart()
        logTrace("onStart()", "${javaClass.name}")
    }

    override fun onStop() {
        super.onStop()
        logTrace("onStop()", "${javaClass.name}")
    }

    /**
     * Runs during construction, before any lifecycle callback, so both settings are in place
     * before onCreate.
     */
    init {
        LocaleUtils.updateConfiguration(this)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
}
