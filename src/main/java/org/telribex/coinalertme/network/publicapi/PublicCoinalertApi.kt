package org.telribex.coinalertme.network.publicapi

import utils.logDebug
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.GetWidgetResponseData
import org.telribex.coinalertme.network.SecureHttpClient
import o2.b_2
import o2.t_2
import p2.a_2

internal class PublicCoinalertApi {
    private val coinalertApi: PublicCoinalertApiInterface
    init {
        // BASIC logs only request and response lines, not headers or bodies.
        val loggingInterceptor = HttpLoggingInterceptor { s -> logDebug(s) }.setLevel(HttpLoggingInterceptor.Level.BASIC)
        val certificatePinner = CertificatePinner.Builder()
            .add("app.tracker.example", "sha256/gziwvgWQhOE6NAs4cBuhkDjfvKW7LKWcyS7/cZbz23E=")
            .build()

        // Stays null unless SecureHttpClient.init ran before this class was built; the safe call
        // then passes null to f.
        val secureHttpClient = SecureHttpClient.instance
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)

        val retrofitBuilder = t_2.b_2().b("https://app.tracker.example/public/").a(a_2.g().f())
        coinalertApi =  retrofitBuilder
            .f(secureHttpClient?.getSecureClient(httpClient)).d().b(PublicCoinalertApiInterface::class.java)

    }
    /**
     * Only the hash is passed; the action parameter keeps its default of user_widget.
     */
    fun getUserWidgetInfo(hash: String): b_2<CoinalertResponse<List<GetWidgetResponseData>>> {
        return coinalertApi.getUserWidgetData(hash = hash)
    }
}
