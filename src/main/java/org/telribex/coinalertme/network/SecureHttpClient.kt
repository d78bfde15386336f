/*
 * Builds an OkHttpClient whose TLS connections trust only a certificate authority read from a
 * bundled raw resource, not the device's default trust store. The companion init creates one
 * shared instance that holds the Context used to open that resource. Callers pass in a builder
 * that already has its interceptors, and getSecureClient adds the custom socket factory to it
 * before building.
 */
package org.telribex.coinalertme.network

import android.content.Context
import okhttp3.OkHttpClient
import org.telribex.coinalertme.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class SecureHttpClient(private val context: Context) {

    fun getSecureClient(nonSecureClientBuilder: OkHttpClient.Builder): OkHttpClient {
        val cf = CertificateFactory.getInstance("X.509")

        // Add CloudFlare CA to key store
        val caInput =
            context.resources.openRawResource(R.raw.cloudflare)
        val ca = cf.generateCertificate(caInput)

        // Create Keystore containing our trusted CAs
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null, null) creates an empty keystore; without it, setCertificateEntry would throw
        // KeyStoreException on an uninitialized store.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("ca", ca)

        // Create a TrustManager that trusts the CAs in our KeyStore
        val trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)

        // Create an SSLContext that uses our TrustManagers
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagerFactory.trustManagers, null)

        // The caller's builder is changed in place, so it keeps this socket factory afterwards;
        // the cast expects the first trust manager from the default algorithm to be an
        // X509TrustManager.
        nonSecureClientBuilder
            .sslSocketFactory(sslContext.socketFactory, trustManagerFactory.trustManagers[0] as X509TrustManager)

        return nonSecureClientBuilder
            .build()
    }

    companion object {
        var instance: SecureHttpClient? = null
            private set

        /**
         * Only the first call creates the instance, so later calls with another Context are
         * ignored.
         */
        fun init(context: Context) {
            if (null == instance) {
                instance = SecureHttpClient(context)
            }
        }
    }

}
