/*
 * Wraps each API call in an RxJava 1 Observable that executes the request synchronously when
 * subscribed, so callers choose the thread with subscribeOn. A reply counts as success only when
 * the HTTP status succeeds and the envelope's state is true. On success the body is emitted once
 * and the stream completes. Otherwise the subscriber gets an error carrying the server message or
 * the HTTP reason phrase.
 */
package org.telribex.coinalertme.network

import org.telribex.coinalertme.models.CheckCodeResponseData
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.CoinalertResponseData
import retrofit2.Response
import rx.Observable
import rx.Subscriber

@Suppress("JoinDeclarationAndAssignment")
class CoinalertApiManager {

	/**
	 * Each manager builds its own CoinalertApi, so SecureHttpClient must be initialized before
	 * construction.
	 */
	private val api = CoinalertApi()

	/**
	 * Shared success and error mapping for endpoints with a plain payload. checkCode and
	 * startAnonymous repeat this logic inline because their payload type differs.
	 */
	private fun defaultActionWithDataResponse(
		response: Response<CoinalertResponse<CoinalertResponseData>>,
		subscriber: Subscriber<in CoinalertResponse<CoinalertResponseData>>
	) {
		if (response.isSuccessful) {
			// The !! throws if a successful response has no body.
			val responseData = response.body()!!
			if (responseData.state) {
				subscriber.onNext(responseData)
				subscriber.onCompleted()
			} else {
				subscriber.onError(Throwable(responseData.message))
			}
		} else {
			subscriber.onError(Throwable(response.message()))
		}
	}

	fun start(email: String) : Observable<CoinalertResponse<CoinalertResponseData>> {
		return Observable.create { subscriber: Subscriber<in CoinalertResponse<CoinalertResponseData>> ->
			val response = api.start(email).execute()
			defaultActionWithDataResponse(response, subscriber)
		}
	}

	fun checkCode(
		email: String,
		code: String,
		firebaseToken: String,
		referrerCookie: String
	) : Observable<CoinalertResponse<CheckCodeResponseData>> {
		// The request runs on subscribe. An empty referrerCookie selects the request without the
		// header.
		return Observable.create { subscriber ->
			val response = api.checkCode(email, code, firebaseToken, referrerCookie).execute()
			if (response.isSuccessful) {
				val responseData = response.body()!!
				if (responseData.state) {
					subscriber.onNext(responseData)
					subscriber.onCompleted()
				} else {
					subscriber.onError(Throwable(responseData.message))
				}
			} else {
				subscriber.onError(Throwable(response.message()))
			}
		}
	}

	fun startAnonymous(
		deviceId: String,
		firebaseToken: String
	) : Observable<CoinalertResponse<CheckCodeResponseData>> {
		return Observable.create { subscriber: Subscriber<in CoinalertResponse<CheckCodeResponseData>> ->
			val response = api.startAnonymous(deviceId, firebaseToken).execute()
			if (response.isSuccessful) {
				val responseData = response.body()!!
				if (responseData.state) {
					subscriber.onNext(responseData)
					subscriber.onCompleted()
				} else {
					subscriber.onError(Throwable(responseData.message))
				}
			} else {
				subscriber.onError(Throwable(response.message()))
			}
		}
	}

	fun updateFirebaseToken(
		hash: String,
		firebaseToken: String
	) : Observable<CoinalertResponse<CoinalertResponseData>> {
		// SplashActivity subscribes to this on Schedulers.io(), so execute() runs off the main
		// thread.
		return Observable.create { subscriber ->
			val response = api.updateFirebaseToken(hash, firebaseToken).execute()
			defaultActionWithDataResponse(response, subscriber)
		}
	}

}
