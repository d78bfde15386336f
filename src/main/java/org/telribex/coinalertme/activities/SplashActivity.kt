/*
 * Decides where the app opens and tidies notification channels on launch. It deletes every channel
 * except the two kept ids and recreates the alerts channel. With no stored hash it opens the login
 * screen. Otherwise it opens the main screen and, in the background, sends the current messaging
 * token with the hash to the server. finish() at the end keeps this activity off the back stack.
 */
package org.telribex.coinalertme.activities

import android.app.Activity
import android.app.NotificationManager
import android.os.Bundle
import android.text.TextUtils
import app.nav.ActivityLauncher
import app.data.PrefStore
import app.util.createAlertsChannel
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.CoinalertResponseData
import org.telribex.coinalertme.network.CoinalertApiManager
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class SplashActivity : Activity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// An empty hash selects the login path below. A non-empty hash is also sent with the token
		// update.
		val hash: String = PrefStore.get("HASH")

		val manager = getSystemService(Activity.NOTIFICATION_SERVICE) as NotificationManager
		val allChannels = manager.notificationChannels
		// Channels with these ids are kept; every other channel the app has registered is deleted.
		val supportedChannels = arrayOf("fcm_fallback_notification_channel", "alerts")
		for (channel in allChannels) {
			if (supportedChannels.contains(channel.id)) {
				continue
			}
			manager.deleteNotificationChannel(channel.id)
		}

		createAlertsChannel(this) // create notification channel

		if (TextUtils.isEmpty(hash)) {
			ActivityLauncher.launch(this, LoginActivity::class.java)
		} else {
			// The token request is asynchronous, so MainActivity launches and this activity
			// finishes before the callback runs.
			FirebaseMessaging.getInstance().token.addOnCompleteListener{ task ->
				onFirebaseTokenReceived(hash, task)
			}

			ActivityLauncher.launch(this, MainActivity::class.java)
		}

		finish()
	}

	private fun onFirebaseTokenReceived(hash: String, task: Task<String>) {
		if (!task.isSuccessful) {
			return
		}

		// The !! throws if a successful task still has a null result.
		val newToken = task.result

		// update token on webserver
		CoinalertApiManager()
			.updateFirebaseToken(hash, newToken!!)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(this::onTokenUpdated, this::logFailure)
	}

	/**
	 * A successful update needs no handling; failures go to logFailure instead.
	 */
	private fun onTokenUpdated(response: CoinalertResponse<CoinalertResponseData>) {
	}

	private fun logFailure(e: Throwable) {
		Timber.e(e)
	}
}
