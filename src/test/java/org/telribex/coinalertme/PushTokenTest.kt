/*
 * Checks that MyFirebaseMessagingService sends a new push token to the test server only while a
 * login HASH is stored, using an account created through the real API client.
 */
package org.telribex.coinalertme

import app.data.PrefStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telribex.coinalertme.network.CoinalertApiManager
import org.telribex.coinalertme.services.MyFirebaseMessagingService

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    private val server = TestServer.server
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Test
    fun newTokenReachesServerOnlyWhenLoggedIn() {
        val hash = CoinalertApiManager().startAnonymous("push-device", "first-token").toBlocking().first().data.hash

        PrefStore.put("HASH", "")
        service.onNewToken("logged-out-token")
        // The pause gives any send of the logged-out token time to reach the server before HASH
        // changes.
        Thread.sleep(300)
        PrefStore.put("HASH", hash)
        service.onNewToken("fresh-token")

        waitFor { server.tokens[hash] == "fresh-token" }
        assertEquals(false, server.tokens.containsValue("logged-out-token"))
    }
}
