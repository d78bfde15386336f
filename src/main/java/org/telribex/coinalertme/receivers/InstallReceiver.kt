package org.telribex.coinalertme.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import utils.logDebug
import helpers.PrefStore
import q0.a_2
import q0.c_2
import q0.d_2

class InstallReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The extra is saved first; a referrer returned to the callback with code 0 replaces it.
        val referrer = intent?.getStringExtra("referrer")
        PrefStore["REFERRER"] = referrer
        logDebug(referrer)

        //get referrer
        if (null != context){
            referrerClient = a_2.c(context)
                .a()
            referrerClient.d(object : c_2 {
                override fun a(responseCode: Int) {
                    // Codes other than 0, 1 and 2 are neither stored nor logged.
                    when (responseCode) {
                        0 -> run {
                            val response: d_2 = referrerClient.b()
                            val referrerUrl: String = response.a()
                            logDebug("Got referrer: $referrerUrl")
                            PrefStore["REFERRER"] = referrerUrl
                        }
                        1 -> logDebug("GP REFERRER API Unavailable")
                        2 -> logDebug("GP REFERRER API Is not supported")
                    }
                    referrerClient.a()
                }

                override fun b() {

                }
            })
        }

    }

    /**
     * Kept as a field so the callback can reach the client assigned above.
     */
    private lateinit var referrerClient: a_2
}
