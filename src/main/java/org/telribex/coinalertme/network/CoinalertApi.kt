/*
 * Builds a Retrofit client for the backend once per instance and exposes one method per endpoint.
 * The base URL comes from the system property when it is set, otherwise from the constant. JSON is
 * decoded with Moshi's reflective Kotlin adapter. Methods return unexecuted Calls, which
 * CoinalertApiManager runs.
 */
package org.telribex.coinalertme.network

import android.text.TextUtils
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import org.telribex.coinalertme.models.CheckCodeResponseData
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.CoinalertResponseData
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Default base URL. Retrofit requires the trailing slash so that the relative endpoint paths
 * resolve under /api/.
 */
private const val API_BASE_URL = "https://app.service.example/api/"

internal class CoinalertApi {

	private val coinalertApi: CoinalertApiInterface

	init {
		val certificatePinner = CertificatePinner.Builder()
				.add("app.service.example", "sha256/gziwvgWQhOE6NAs4cBuhkDjfvKW7LKWcyS7/cZbz23E=")
				.build()

		// This builder goes to SecureHttpClient, which returns the client Retrofit uses. If init
		// was never called, instance!! throws.
		val httpClient = OkHttpClient.Builder()

		// retrofit2
		val builder = Retrofit.Builder()
			.baseUrl(System.getProperty("coinalert.api.url", API_BASE_URL)!!)
			.client(SecureHttpClient.instance!!.getSecureClient(httpClient))
			.addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))

		val retrofit = builder.build()

		// Create the CoinalertApiInterface implementation using Retrofit
		coinalertApi = retrofit.create(CoinalertApiInterface::class.java)
	}

	fun start(email: String): Call<CoinalertResponse<CoinalertResponseData>> {
		return coinalertApi.start(email)
	}

	fun checkCode(email: String,
	              code: String,
	              firebaseToken: String,
				  referrerCookie: String = ""
	) : Call<CoinalertResponse<CheckCodeResponseData>> {
		// A non-empty cookie selects the variant that also sends it as a header. The empty default
		// sends the plain request.
		if (!TextUtils.isEmpty(referrerCookie)) {
			return coinalertApi.checkCodeWithReferrer(
				referrerCookie,
				email,
				code,
				firebaseToken
			)
		} else {
			return coinalertApi.checkCode(
				email,
				code,
				firebaseToken
			)
		}
	}

	fun startAnonymous(deviceId: String,
	                   firebaseToken: String
	) : Call<CoinalertResponse<CheckCodeResponseData>> {
		// The named argument skips the type parameter, so its default of 4 is sent.
		return coinalertApi.startAnonymous(deviceId, firebaseToken = firebaseToken)
	}

	fun updateFirebaseToken(hash: String, firebaseToken: String) : Call<CoinalertResponse<CoinalertResponseData>> {
		return coinalertApi.updateFirebaseToken(hash, firebaseToken)
	}

}
