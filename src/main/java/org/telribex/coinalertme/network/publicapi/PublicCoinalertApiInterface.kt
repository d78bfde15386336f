/*
 * Declares one GET to api/ that sends action=user_widget and the given hash as query parameters,
 * and returns the widget list inside the common response envelope.
 */
package org.telribex.coinalertme.network.publicapi

import retrofit2.Call
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.GetWidgetResponseData
import retrofit2.http.GET
import retrofit2.http.Query

internal interface PublicCoinalertApiInterface {
    @GET("api/")
    fun getUserWidgetData(@Query("action") action: String = "user_widget", @Query("hash") hash: String): Call<CoinalertResponse<List<GetWidgetResponseData>>>
}
