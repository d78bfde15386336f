/*
 * Handles Firebase Cloud Messaging while a HASH value is stored in PrefStore. Incoming messages
 * become high-priority notifications on the alerts channel that open MainActivity with the message
 * url as an extra, and a data payload is used in preference to the notification payload. New
 * tokens are sent to the backend through CoinalertApiManager on an IO thread, with the result
 * observed on the main thread. This happens only when a hash exists and the device is online.
 */
package org.telribex.coinalertme.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.util.logDebug
import app.data.Network
import app.data.PrefStore
import org.telribex.coinalertme.R
import org.telribex.coinalertme.activities.MainActivity
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.network.CoinalertApiManager
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private fun logError(error: Throwable) {
        Timber.d(error)
    }

    private fun showNotification(
        body: String?,
        title: String?,
        url: String?,
    ) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // MainActivity gets the url from this extra; for messages that only have a notification
        // payload it is null.
        intent.putExtra("FIREBASE_CDM_NEW_MESSAGE", url)
        // One request code per url: intents that differ only in extras would share one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, url.hashCode(), intent,  PendingIntent.FLAG_IMMUTABLE)
        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "alerts"
        // On Android 8 and later, the alerts channel must already exist for the notification to
        // appear, because this class does not create it.
        val mBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setPriority(Notification.PRIORITY_HIGH)
        // A random id keeps each notification separate instead of replacing the previous one.
        notificationManager.notify(Random().nextInt(Integer.MAX_VALUE), mBuilder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Without a non-empty stored hash, every message is dropped before any notification is
        // built.
        val hash = PrefStore.get("HASH") as CharSequence?
        if (TextUtils.isEmpty(hash)) {
            return
        }
        val data = remoteMessage.data
        // A non-empty data map takes priority. Otherwise the notification payload is used, and the
        // !! requires any message with empty data to carry one.
        if (data.isNotEmpty()) {
            showNotification(
                data["body"],
                data["title"],
                data["url"]
            )
        } else {
            val notification = remoteMessage.notification!!

            showNotification(
                notification.body,
                notification.title,
                null
            )
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val hash = PrefStore["HASH"] as String?
        logDebug(token, "TOKEN")
        // The non-short-circuit and still runs the connectivity check when the hash is empty. The
        // request is sent only when both hold, so hash!! cannot fail.
        if (!TextUtils.isEmpty(hash) and Network.connectivity.isOnline(applicationContext)) {
            CoinalertApiManager()
                .updateFirebaseToken(hash!!, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response: CoinalertResponse<*> -> handleTokenResponse(response) }
                ) { error: Throwable -> logError(error) }
        }
    }

    private fun handleTokenResponse(response: CoinalertResponse<*>) {}
}
