package org.telribex.coinalertme.network.publicapi

import o2.b_2
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.GetWidgetResponseData
import q2.f_2
import q2.t_2

internal interface PublicCoinalertApiInterface {
    /**
     * action defaults to user_widget, so callers name only hash.
     */
    @f_2("api/")
    fun getUserWidgetData(@t_2("action") action: String = "user_widget", @t_2("hash") hash: String): b_2<CoinalertResponse<List<GetWidgetResponseData>>>
}
