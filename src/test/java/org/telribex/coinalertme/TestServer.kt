/*
 * Shares one CoinalertServer across all tests and offers main-looper helpers for waiting on
 * background requests.
 */
package org.telribex.coinalertme

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import server.CoinalertServer

/** The stand-in server, started once and set as the app's API and public API. */
object TestServer {
    /**
     * lazy starts the server on first access and sets both URL properties in that same step, so
     * any test reading server sees them already set.
     */
    val server: CoinalertServer by lazy {
        CoinalertServer().start().also {
            System.setProperty("coinalert.api.url", it.apiUrl)
            System.setProperty("coinalert.public.url", it.publicUrl)
        }
    }
}

/** Runs what is queued on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds, while background requests finish. */
fun waitFor(condition: () -> Boolean) {
    // Gives up after 10 seconds; the final assertTrue then fails the test instead of letting it
    // hang.
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(20)
    }
    assertTrue(condition())
}
