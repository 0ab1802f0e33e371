/*
 * Serves marker images to the web view from memory. addMarker maps each marker id to a number and
 * stores its Base64 image under that number, and intercept answers the page's image requests from
 * the table. Both maps are concurrent because shouldInterceptRequest runs on a background thread
 * while markers are added from elsewhere.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceResponse
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageConverter
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Marker images by marker id. The page loads each from https://mapsdk.local/marker/N, N being the number addMarker
 * gave the marker; the image key is the PNG in Base64.
 */
class MarkerSchemeHandler(val imageConverter: MarkerImageConverter) {
    private val numbers = ConcurrentHashMap<String, Int>()
    private val images = ConcurrentHashMap<Int, String>()
    private val lastNumber = AtomicInteger()

    /**
     * Numbers start at 1. Adding "a", then "b", then "a" again gives 1, 2, then 1, and the third
     * call replaces a's image.
     */
    fun addMarker(id: String, imageKey: String): Int =
        numbers.getOrPut(id) { lastNumber.incrementAndGet() }.also { images[it] = imageKey }

    fun removeMarker(id: String) {
        // Numbers are never reused, even after clearMarkers, because lastNumber keeps counting.
        numbers.remove(id)?.let { images.remove(it) }
    }

    fun clearMarkers() {
        numbers.clear()
        images.clear()
    }

    fun intercept(url: Uri): WebResourceResponse? {
        if (url.host != "mapsdk.local") return null
        // Any other host, a last path segment that is not a number, or an unknown number returns
        // null, and the web view then loads the URL as usual.
        val image = url.lastPathSegment?.toIntOrNull()?.let { images[it] } ?: return null
        return WebResourceResponse("image/png", null, ByteArrayInputStream(Base64.decode(image, Base64.NO_WRAP)))
    }
}
