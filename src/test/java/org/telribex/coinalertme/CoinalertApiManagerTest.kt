/*
 * Exercises CoinalertApiManager against TestServer. Server refusals and HTTP failures must arrive
 * as Observable errors that carry a message, and checkCode must send the referrer only when it is
 * non-empty.
 */
package org.telribex.coinalertme

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telribex.coinalertme.network.CoinalertApiManager
import rx.Observable
import rx.observers.TestSubscriber

@RunWith(RobolectricTestRunner::class)
class CoinalertApiManagerTest {

    private val server = TestServer.server

    /**
     * Blocks until the observable terminates; single() fails the test if it completed without an
     * error.
     */
    private fun errorOf(observable: Observable<*>): String? {
        val subscriber = TestSubscriber<Any>()
        observable.subscribe(subscriber)
        subscriber.awaitTerminalEvent()
        return subscriber.onErrorEvents.single().message
    }

    @Test
    fun refusalAndHttpFailureBecomeErrors() {
        assertEquals("Unknown account", errorOf(CoinalertApiManager().updateFirebaseToken("no-such-hash", "t")))

        // A manager built after this call targets a path that the server answers with a 404, so
        // the error carries the reason phrase "Not Found". The finally block restores the property
        // for later tests.
        System.setProperty("coinalert.api.url", server.apiUrl.replace("/api/", "/missing/"))
        try {
            assertEquals("Not Found", errorOf(CoinalertApiManager().start("http@mail.example")))
        } finally {
            System.setProperty("coinalert.api.url", server.apiUrl)
        }
    }

    @Test
    fun checkCodeSendsTheReferrerHeaderOnlyWhenGiven() {
        val api = CoinalertApiManager()
        api.start("plain@mail.example").toBlocking().first()
        api.start("invited@mail.example").toBlocking().first()

        // An empty referrer leaves no invite recorded for the plain account's hash, while the
        // invited account's referrer is stored verbatim.
        val plain = api.checkCode("plain@mail.example", server.mailbox["plain@mail.example"]!!, "t1", "").toBlocking().first().data.hash
        val invited = api.checkCode("invited@mail.example", server.mailbox["invited@mail.example"]!!, "t2", "coinalert_invite=x").toBlocking().first().data.hash

        assertEquals(null, server.invites[plain])
        assertEquals("coinalert_invite=x", server.invites[invited])
    }
}
