/*
 * Checks SplashActivity's routing: with no stored login it opens LoginActivity and finishes, and
 * with the HASH of a real anonymous account it opens MainActivity and sends the device's push
 * token to the server.
 */
package org.telribex.coinalertme

import app.data.PrefStore
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telribex.coinalertme.activities.LoginActivity
import org.telribex.coinalertme.activities.MainActivity
import org.telribex.coinalertme.activities.SplashActivity
import org.telribex.coinalertme.network.CoinalertApiManager

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun withoutStoredLoginSplashOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(true, splash.isFinishing)
    }

    @Test
    fun withStoredLoginSplashOpensMainAndSendsPushToken() {
        // Touching TestServer.server starts the server and sets the API URLs before the account is
        // created.
        val server = TestServer.server
        val hash = CoinalertApiManager().startAnonymous("splash-device", "old-token").toBlocking().first().data.hash
        PrefStore.put("HASH", hash)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        var token: String? = null
        // The token is read the way the app reads it, and waitFor idles the looper until both the
        // listener and the server hold it.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        waitFor { token != null && server.tokens[hash] == token }
    }
}
