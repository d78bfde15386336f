/*
 * A Robolectric run that follows SplashActivity's first start request into a second activity and
 * prints that activity's name and texts. It asserts nothing, so it fails only when a step throws.
 */
package org.telribex.coinalertme

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telribex.coinalertme.activities.SplashActivity

/** The app's start on its host: launches SplashActivity, follows what it starts, prints that screen. */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Touching TestServer.server runs its initialization before the splash screen can make any
        // request.
        TestServer.server
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        // The recorded intent is passed to buildActivity, so the next screen receives the same
        // extras the splash put in it.
        val screen: Activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        println("Screen: ${screen.javaClass.simpleName}")
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        // isShown is false if the view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely; children are visited depth-first, in order.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
