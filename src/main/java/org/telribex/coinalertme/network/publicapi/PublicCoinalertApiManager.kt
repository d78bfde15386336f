package org.telribex.coinalertme.network.publicapi

import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.GetWidgetResponseData
import r2.a_2

class PublicCoinalertApiManager {
    private val api: PublicCoinalertApi = PublicCoinalertApi()

    fun getUserWidgetInfo(hash: String): a_2<CoinalertResponse<List<GetWidgetResponseData>>> {
        // The request runs inside this block and blocks whichever thread subscribes.
        return a_2.b { emitter ->
            val response = api.getUserWidgetInfo(hash).execute()
            if (response.d()) {
                val responseBody = response.a()!!
                // A successful HTTP reply with state false still ends in an error carrying the
                // server's message.
                if (responseBody.state) {
                    emitter.d(responseBody)
                    emitter.c()
                } else {
                    emitter.onError(Throwable(responseBody.message))
                }
            } else {
                emitter.onError(Throwable(response.e()))
            }
        }
    }
}
