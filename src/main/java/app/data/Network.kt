/*
 * Reports whether the device is online by asking ConnectivityManager on every call; with no active
 * network the null result compares unequal to true, so it reads false.
 */
package app.data

import android.content.Context
import android.net.ConnectivityManager

object Network {

    val connectivity = Connectivity

    object Connectivity {

        /** Whether the ConnectivityManager's active network is connected. */
        fun isOnline(context: Context): Boolean =
            context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo?.isConnected == true
    }
}
