/*
 * Hosts the map page in a WebView and links the Kotlin code to the page's JavaScript. initialize
 * sets up the request interceptor for marker images, a one-shot ready listener and the JS bridge,
 * then loads the page. After that, runJsCommand sends scripts in, and JsBridge turns page events
 * into MapViewEvent values on the subclass's bus.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import ru.brisarex.geo.mapssdk.eventbus.BaseEventBus
import ru.brisarex.geo.mapssdk.map.event.MapReadyEvent
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.pageEvents
import ru.brisarex.geo.mapssdk.map.webview.js.JsCommand
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageConverter
import ru.brisarex.geo.mapssdk.mapGlobalConfig

/**
 * The web view that shows the map page. The page reports its events through the JS bridge "mapsSdk"
 * (onEvent(name, json)); they go out on webViewEventBus.
 */
abstract class BaseWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {

    protected abstract val webViewEventBus: BaseEventBus<MapViewEvent>

    /**
     * One handler for each web view; its marker registry lives as long as the view.
     */
    val schemeHandler = MarkerSchemeHandler(MarkerImageConverter(resources))

    /**
     * Loads the page with the start options of mapGlobalConfig. onMapReady runs once, on the first MapReadyEvent.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun initialize(onMapReady: () -> Unit) {
        settings.javaScriptEnabled = true
        // Set before loadUrl so that image requests from the first page load already reach the
        // handler. Returning null lets the web view fetch the request as usual.
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                schemeHandler.intercept(request.url)
        }
        // An anonymous object rather than a lambda, so it can pass itself to unsubscribe. It is
        // added before loading, so the ready event cannot arrive before the listener exists.
        webViewEventBus.subscribe(object : (MapViewEvent) -> Unit {
            override fun invoke(event: MapViewEvent) {
                if (event is MapReadyEvent) {
                    webViewEventBus.unsubscribe(this)
                    onMapReady()
                }
            }
        })
        // Injected objects become visible to the page only at its next load, so the bridge must be
        // added before loadUrl.
        addJavascriptInterface(JsBridge(), "mapsSdk")
        val start = mapGlobalConfig.startOptions
        // With the default options the query ends in zoom=10.0; style is the MapStyle value as
        // text.
        loadUrl("${mapGlobalConfig.pageUrl}?style=${start.style}&zoom=${start.zoomLevel}")
    }

    fun runJsCommand(command: JsCommand) {
        // Without onResult no callback is passed, and the script's result is discarded.
        evaluateJavascript(command.script, command.onResult?.let { onResult -> ValueCallback<String> { onResult(it) } })
    }

    open fun onDestroy() {
        destroy()
    }

    private inner class JsBridge {
        private val gson = Gson()

        /**
         * An unknown name or JSON that does not parse is dropped.
         */
        @JavascriptInterface
        fun onEvent(name: String, json: String) {
            // Runs on the WebView's JavaScript thread, not the main thread. getValue throws for an
            // unknown name and Gson throws on bad JSON; runCatching turns both into null, and a
            // JSON null also ends here.
            val event = runCatching { gson.fromJson(json, pageEvents.getValue(name)) }.getOrNull() ?: return
            // Assigning value is how the bus publishes the event.
            webViewEventBus.value = event
        }
    }
}
