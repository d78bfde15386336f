/*
 * Stores where the app install came from in PrefStore under REFERRER. First it writes the incoming
 * broadcast's referrer extra, which may be null. Then it connects the Play Install Referrer
 * client, and an OK answer overwrites that value with the client's referrer string. The client is
 * kept in a field so the listener callbacks can read from it and end the connection.
 */
package org.telribex.coinalertme.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.logDebug
import app.data.PrefStore
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

class InstallReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // If the intent is null or has no referrer extra, null is written to REFERRER.
        val referrer = intent?.getStringExtra("referrer")
        PrefStore["REFERRER"] = referrer
        logDebug(referrer)

        //get referrer
        if (null != context){
            referrerClient = InstallReferrerClient.newBuilder(context)
                .build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerResponse.OK -> run {
                            // This runs only after setup reports OK, when the client can return
                            // the referrer details.
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val referrerUrl: String = response.installReferrer
                            logDebug("Got referrer: $referrerUrl")
                            PrefStore["REFERRER"] = referrerUrl
                        }
                        InstallReferrerResponse.SERVICE_UNAVAILABLE -> logDebug("GP REFERRER API Unavailable")
                        InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> logDebug("GP REFERRER API Is not supported")
                    }
                    // Ending the connection here releases the client after any response code,
                    // including codes the when does not match.
                    referrerClient.endConnection()
                }

                override fun onInstallReferrerServiceDisconnected() {

                }
            })
        }

    }

    private lateinit var referrerClient: InstallReferrerClient
}
