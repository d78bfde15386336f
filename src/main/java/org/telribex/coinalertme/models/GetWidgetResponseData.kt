/*
 * One market pair's ticker data from the server, with prices and volume kept as strings.
 */
package org.telribex.coinalertme.models

import com.squareup.moshi.Json

class GetWidgetResponseData(
    val market: String,
    val market_name: String,
	val pair: String,
	val last: String,
	val low_24: String,
	val high_24: String,
	val vol: String,
	val sell: String,
	val buy: String,
	val change: Change
) : CoinalertResponseData() {

	class Change(
		@Json(name = "15min")   val min15: Float,
		@Json(name = "1h")      val hour1: Float,
		@Json(name = "3h")      val hour3: Float,
		@Json(name = "6h")      val hour6: Float,
		@Json(name = "12h")     val hour12: Float,
		@Json(name = "24h")     val hour24: Float,
		@Json(name = "3d")      val day3: Float,
		@Json(name = "7d")      val day7: Float,
		@Json(name = "30d")     val day30: Float
	)

}
