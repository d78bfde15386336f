/*
 * Declares the backend endpoints for Retrofit. Each one is a form-encoded POST relative to the
 * base URL and returns an unexecuted Call. Both start methods post to the same path and differ by
 * the type field: 3 with an email, 4 with a device id.
 */
package org.telribex.coinalertme.network

import org.telribex.coinalertme.models.CheckCodeResponseData
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.CoinalertResponseData
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

internal interface CoinalertApiInterface {

	@FormUrlEncoded
	@POST("start")
	fun start(@Field("email") email: String,
	          @Field("type") type: Int = 3
	) : Call<CoinalertResponse<CoinalertResponseData>>

	@FormUrlEncoded
	@POST("check_code")
	fun checkCode(@Field("email") email: String,
	              @Field("code") code: String,
	              @Field("fb_token") firebaseToken: String,
				  @Field("type") type: Int = 3)
				: Call<CoinalertResponse<CheckCodeResponseData>>

	/**
	 * Same endpoint and fields as checkCode, plus the referrer value in a header named Set-Cookie.
	 */
	@FormUrlEncoded
	@POST("check_code")
	fun checkCodeWithReferrer(@Header("Set-Cookie") referrerCookie: String,
						@Field("email") email: String,
						@Field("code") code: String,
						@Field("fb_token") firebaseToken: String,
						@Field("type") type: Int = 3)
			: Call<CoinalertResponse<CheckCodeResponseData>>

	/**
	 * type comes before fb_token, so callers must pass firebaseToken by name to keep the default
	 * of 4.
	 */
	@FormUrlEncoded
	@POST("start")
	fun startAnonymous(@Field("device_id") deviceId: String,
	                   @Field("type") type: Int = 4,
	                   @Field("fb_token") firebaseToken: String
	) : Call<CoinalertResponse<CheckCodeResponseData>>

	/**
	 * Sends the stored hash with the current messaging token.
	 */
	@FormUrlEncoded
	@POST("update_fb")
	fun updateFirebaseToken(@Field("hash") hash: String,
	                        @Field("fb_token") firebaseToken: String
	) : Call<CoinalertResponse<CoinalertResponseData>>

}
