/*
 * Wires a Retrofit service for the public widget endpoint. A BASIC-level logging interceptor sends
 * each request and response line to logDebug. The base URL can be overridden with the
 * coinalert.public.url system property, and Moshi with Kotlin reflection adapters parses the
 * responses. The HTTP client comes from the shared SecureHttpClient, so that singleton's init has
 * to run before this class is constructed.
 */
package org.telribex.coinalertme.network.publicapi

import app.util.logDebug
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.GetWidgetResponseData
import org.telribex.coinalertme.network.SecureHttpClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal class PublicCoinalertApi {
    private val coinalertApi: PublicCoinalertApiInterface
    init {
        val loggingInterceptor = HttpLoggingInterceptor { s -> logDebug(s) }.setLevel(HttpLoggingInterceptor.Level.BASIC)
        val certificatePinner = CertificatePinner.Builder()
            .add("app.tracker.example", "sha256/gziwvgWQhOE6NAs4cBuhkDjfvKW7LKWcyS7/cZbz23E=")
            .build()

        // Stays null unless SecureHttpClient.init ran before this class was built; the safe call
        // then passes null to client().
        val secureHttpClient = SecureHttpClient.instance
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)

        // The !! holds because getProperty with a default returns that default when the property
        // is unset; Retrofit requires the base URL to end with a slash.
        val retrofitBuilder = Retrofit.Builder().baseUrl(System.getProperty("coinalert.public.url", "https://app.tracker.example/public/")!!)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
        coinalertApi =  retrofitBuilder
            .client(secureHttpClient?.getSecureClient(httpClient)).build().create(PublicCoinalertApiInterface::class.java)

    }
    /**
     * Returns a Call that has not run yet; the caller decides whether to execute it synchronously
     * or enqueue it.
     */
    fun getUserWidgetInfo(hash: String): Call<CoinalertResponse<List<GetWidgetResponseData>>> {
        return coinalertApi.getUserWidgetData(hash = hash)
    }
}
