/*
 * Turns the public widget call into an RxJava 1 Observable that runs the request synchronously on
 * the subscriber's scheduler and emits one response or an error.
 */
package org.telribex.coinalertme.network.publicapi

import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.GetWidgetResponseData
import rx.Observable

class PublicCoinalertApiManager {
    private val api: PublicCoinalertApi = PublicCoinalertApi()

    fun getUserWidgetInfo(hash: String): Observable<CoinalertResponse<List<GetWidgetResponseData>>> {
        return Observable.create { subscriber ->
            val response = api.getUserWidgetInfo(hash).execute()
            if (response.isSuccessful) {
                val responseBody = response.body()!!
                // An HTTP success is not enough: the body's state flag must also be true, or the
                // body's message becomes the error.
                if (responseBody.state) {
                    subscriber.onNext(responseBody)
                    subscriber.onCompleted()
                } else {
                    subscriber.onError(Throwable(responseBody.message))
                }
            } else {
                subscriber.onError(Throwable(response.message()))
            }
        }
    }
}
