/*
 * Supplies the rows of a home-screen collection widget showing coin market data. onDataSetChanged
 * fetches the user's widget list when online and replaces the widgets list, which getCount and
 * getViewAt then read. getViewAt picks a row layout from the COLUMNS_COUNT preference and fills
 * the pair, market and price. It fills up to three extra columns through formatColumn, whose
 * content each preference selects. onCreate makes a fresh CompositeSubscription and onDestroy
 * unsubscribes it.
 */
package widget

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.util.logVerbose
import app.data.Network
import app.data.PrefStore
import timber.log.Timber
import org.telribex.coinalertme.R
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.GetWidgetResponseData
import org.telribex.coinalertme.network.publicapi.PublicCoinalertApiManager
import rx.subscriptions.CompositeSubscription

class CoinWidgetFactory(appContext: Context) : RemoteViewsService.RemoteViewsFactory {

    private val context: Context = appContext
    /**
     * Starts empty, so getCount gives 0 and getViewAt gives null until a fetch succeeds.
     */
    private var widgets: List<GetWidgetResponseData> = ArrayList()
    private var subscriptions = CompositeSubscription()

    // Colors the text before the "/" green, red or white depending on the sign of the change
    private inline fun coloredText(str: String, change: Float) : CharSequence {
        val spannable = SpannableStringBuilder(str)
        val color = when {
            change > 0 -> Color.GREEN
            change < 0 -> Color.RED
            else -> Color.WHITE
        }
        // Every caller passes text containing "/", so only the value before it is coloured, e.g.
        // "1.5%/1h" colours "1.5%" (end index 4).
        spannable.setSpan(
            ForegroundColorSpan(color),
            0,
            str.indexOf("/"),
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        return spannable
    }

    private inline fun currencySymbol(pair: String) : String{
        // Expects an underscore in pair and uses the lowercased part after it, e.g. "btc_usd"
        // gives "$" and "btc_jpy" gives " jpy".
        return when(pair.lowercase().split("_".toRegex()).toTypedArray()[1]){
                "usd" -> "$"
                "eur" -> "€"
                "rur" -> "₽"
            else -> " " + pair.lowercase().split("_".toRegex()).toTypedArray()[1]
        }
    }

    private inline fun formatColumn(widget: GetWidgetResponseData, preference: String): CharSequence {
        // Values 1 to 7 pick the column content; any other value gives "--", which getViewAt takes
        // as a request to hide the column. For example, 1 with pair "btc_usd" and vol "12" gives
        // "12 btc".
        return when((PrefStore.get(preference) as Number).toInt()){
            1 -> String.format("%s ${widget.pair.split("_".toRegex()).toTypedArray()[0]}", widget.vol)
            // Two decimals plus the currency, e.g. 101.456 on "eth_eur" gives "101.46€" in a
            // locale that uses a dot.
            2 -> String.format("%.2f${currencySymbol(widget.pair)}", widget.high_24.toFloat())
            3 -> String.format("%.2f${currencySymbol(widget.pair)}", widget.low_24.toFloat())
            4 -> coloredText("${widget.change.min15}%/15min", widget.change.min15.toFloat())
            5 -> coloredText("${widget.change.hour1}%/1h", widget.change.hour1.toFloat())
            6 -> coloredText("${widget.change.hour12}%/12h", widget.change.hour12.toFloat())
            7 -> coloredText("${widget.change.hour24}%/24h", widget.change.hour24.toFloat())
            else -> "--"
        }
    }

    /**
     * The system calls this to perform work when the factory is first created.
     */
    override fun onCreate() {
        subscriptions = CompositeSubscription()
    }

    /**
     * The system calls this when requesting RemoteViews.
     */
    override fun getViewAt(position: Int): RemoteViews? {
        if (widgets.isEmpty())
            return null
        val widget = widgets[position]
        val packageName = context.packageName
        // Only 2, 3 and 4 choose narrower layouts; 5 or any other value uses the five-column
        // layout.
        val layoutId = when((PrefStore.get("COLUMNS_COUNT") as Number).toInt()){
            4 -> R.layout.item_widget_4i
            3 -> R.layout.item_widget_3i
            2 -> R.layout.item_widget_2i
            else -> R.layout.item_widget_5i
        }
        val widgetRemoteView = RemoteViews(packageName, layoutId)
        // "btc_usd" is shown as "BTC/USD".
        widgetRemoteView.setTextViewText(R.id.pair, widget.pair.replace("_".toRegex(), "/").uppercase())
        widgetRemoteView.setTextViewText(R.id.stockExchange, widget.market_name)
        widgetRemoteView.setTextViewText(R.id.price, String.format("%.1f${currencySymbol(widget.pair)}", widget.last.toFloat()))

        val option1 = formatColumn(widget, "THIRD_COLUMN_TYPE")
        // Only the plain "--" String matches here; the coloured results are
        // SpannableStringBuilders and never equal it.
        if (option1.equals("--")) widgetRemoteView.setViewVisibility(R.id.option, View.GONE) else widgetRemoteView.setTextViewText(R.id.option, option1)

        val option2 = formatColumn(widget, "FOURTH_COLUMN_TYPE")
        if (option2.equals("--")) widgetRemoteView.setViewVisibility(R.id.option2, View.GONE) else widgetRemoteView.setTextViewText(R.id.option2, option2)

        val option3 = formatColumn(widget, "FIFTH_COLUMN_TYPE")
        if (option3.equals("--")) widgetRemoteView.setViewVisibility(R.id.option3, View.GONE) else widgetRemoteView.setTextViewText(R.id.option3, option3)

        return widgetRemoteView
    }

    override fun onDataSetChanged() {
        logVerbose("Data set changed")
        // If this check fails, getCount and getViewAt keep using the last list that was stored.
        if (Network.connectivity.isOnline(context)) {
            // Fetches and stores on the calling thread before returning, as the host reads
            // getCount and getViewAt right after this call. With no connection nothing is
            // fetched and the previous list stays.
            val subscription = PublicCoinalertApiManager().getUserWidgetInfo(PrefStore.get("HASH") as String)
                .subscribe({ response -> storeResponse(response) }, { e -> logError(e) })
            // Added for onDestroy to unsubscribe; the fetch above has already ended here.
            subscriptions.add(subscription)
        }
    }

    private fun storeResponse(response: CoinalertResponse<List<GetWidgetResponseData>>) {
        widgets = response.data
    }

    private fun logError(e: Throwable) {
        // A failed fetch is only logged, so widgets keeps its previous contents.
        Timber.d(e)
    }

    override fun onDestroy() {
        // Once unsubscribed, this CompositeSubscription unsubscribes anything added to it later;
        // only onCreate replaces it with a fresh one.
        subscriptions.unsubscribe()
    }

    override fun getCount(): Int {
        return widgets.size
    }

    override fun getItemId(i: Int): Long {
        // The ID is the row position, which is what hasStableIds vouches for.
        return i.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getLoadingView(): RemoteViews? {
        // Returning null lets the host show its default loading view.
        return null
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
