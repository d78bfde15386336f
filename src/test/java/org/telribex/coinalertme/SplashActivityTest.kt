package org.telribex.coinalertme

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telribex.coinalertme.activities.LoginActivity
import org.telribex.coinalertme.activities.SplashActivity

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun withoutStoredLoginSplashOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(true, splash.isFinishing)
    }
}
