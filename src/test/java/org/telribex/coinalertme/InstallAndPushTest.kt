/*
 * Robolectric tests for three app entry points: InstallReceiver saving the install referrer, which
 * MainActivity then sends as a coinalert_invite cookie; MyFirebaseMessagingService turning pushes
 * into notifications; and SplashActivity pruning notification channels. State carries from step to
 * step within each test, so every assertion depends on the calls before it.
 */
package org.telribex.coinalertme

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.webkit.CookieManager
import app.data.PrefStore
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.telribex.coinalertme.activities.MainActivity
import org.telribex.coinalertme.activities.SplashActivity
import org.telribex.coinalertme.receivers.InstallReceiver
import org.telribex.coinalertme.services.MyFirebaseMessagingService

@RunWith(RobolectricTestRunner::class)
class InstallAndPushTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The Robolectric shadow of this manager records every posted notification for inspection.
     */
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /**
     * Fakes the Play Store's install-referrer service. It installs a package under the store's
     * name, makes the bind intent resolve to the service component, and binds that component to a
     * stub whose c returns the given referrer under install_referrer.
     */
    private fun installPlayStoreReferrer(referrer: String) {
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 80837300 })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = store.packageName; name = store.className } })
        shadowOf(app).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
        })
    }

    @Test
    fun installReferrerIsStoredAndSentAsInviteCookie() {
        // A broadcast that carries a referrer extra is stored as it is under REFERRER.
        InstallReceiver().onReceive(app, Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "from-broadcast"))
        idle()
        assertEquals("from-broadcast", PrefStore.get<String>("REFERRER"))

        installPlayStoreReferrer("utm_source=friend")
        // Without the extra, the stored value comes from the faked service instead and replaces
        // the earlier one.
        InstallReceiver().onReceive(app, Intent("com.android.vending.INSTALL_REFERRER"))
        idle()
        assertEquals("utm_source=friend", PrefStore.get<String>("REFERRER"))

        // With a HASH stored, starting MainActivity must set REFERRER as the coinalert_invite
        // cookie, giving coinalert_invite=utm_source=friend.
        PrefStore.put("HASH", "h1")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue("coinalert_invite=utm_source=friend" in CookieManager.getInstance().getCookie("https://app.ticker-watch.example"))
    }

    @Test
    fun pushMessagesShowAlertsOnlyWhenLoggedIn() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // An empty HASH counts as logged out, so this data message posts nothing.
        PrefStore.put("HASH", "")
        service.onMessageReceived(RemoteMessage(mapOf("title" to "T0", "body" to "B0", "url" to "alerts")))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        PrefStore.put("HASH", "h1")
        // The data keys title, body and url map to the notification's title, text and tap intent;
        // url is carried on the MainActivity intent as FIREBASE_CDM_NEW_MESSAGE.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "BTC", "body" to "above 40000", "url" to "alerts-logs")))
        val alert = shadowOf(notifications).allNotifications.single()
        assertEquals("alerts", alert.channelId)
        assertEquals("BTC", alert.extras.getString("android.title"))
        assertEquals("above 40000", alert.extras.getString("android.text"))
        val tap = shadowOf(alert.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("alerts-logs", tap.getStringExtra("FIREBASE_CDM_NEW_MESSAGE"))

        // A notification-only message with empty data still posts, but its tap intent carries no
        // url extra. first picks it out by title, since the earlier alert is still listed.
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("ETH", "below 2000")))
        val plain = shadowOf(notifications).allNotifications.first { it.extras.getString("android.title") == "ETH" }
        assertEquals(null, shadowOf(plain.contentIntent).savedIntent.getStringExtra("FIREBASE_CDM_NEW_MESSAGE"))
    }

    @Test
    fun splashKeepsOnlyKnownChannelsAndCreatesAlertsOnce() {
        // Seeds one unknown channel and the FCM fallback channel; the splash must delete the first
        // and keep the second.
        for (id in listOf("old", "fcm_fallback_notification_channel")) {
            notifications.createNotificationChannel(NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW))
        }
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(setOf("fcm_fallback_notification_channel", "alerts"), notifications.notificationChannels.map { it.id }.toSet())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("alerts").importance)

        // Recreating alerts at LOW is like a user lowering its importance; a second splash start
        // must leave it at LOW, matching the early return in createAlertsChannel.
        notifications.deleteNotificationChannel("alerts")
        notifications.createNotificationChannel(NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_LOW))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("alerts").importance)
    }
}
