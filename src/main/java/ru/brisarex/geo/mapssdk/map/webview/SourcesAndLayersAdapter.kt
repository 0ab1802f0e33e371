/*
 * Serialises sources and layers into the two JSON strings that AddSourcesAndLayersCommand passes
 * to the page, one map per element with the keys the page reads.
 */
package ru.brisarex.geo.mapssdk.map.webview

import com.google.gson.Gson
import ru.brisarex.geo.data.layers.CircleSource
import ru.brisarex.geo.data.layers.GeojsonSource
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.data.layers.PolylineSource

/**
 * Sources and layers as the JSON lists the page's addSourcesAndLayers reads.
 */
class SourcesAndLayersAdapter(private val propertiesMapAdapter: PropertiesMapAdapter) {
    private val gson = Gson()

    /**
     * The when has no else, so a new MapDataSource subtype does not compile here until it is
     * mapped. GeoJSON bytes are decoded as UTF-8 and sent as a string.
     */
    fun adapt(sources: List<MapDataSource>): String = gson.toJson(sources.map {
        when (it) {
            is GeojsonSource ->
                mapOf("id" to it.id, "type" to "geojson", "data" to it.geojsonData.decodeToString(), "lineMetrics" to it.lineMetrics)
            is PolylineSource ->
                mapOf("id" to it.id, "type" to "polyline", "data" to it.polylineData, "lineMetrics" to it.lineMetrics)
            is CircleSource ->
                mapOf("id" to it.id, "type" to "circle", "center" to it.center, "radius" to it.radius, "steps" to it.steps)
        }
    })

    /**
     * Both adapt overloads erase to adapt(List) on the JVM, so this one needs a different JVM
     * name.
     */
    @JvmName("adaptLayers")
    fun adapt(layers: List<Layer>): String = gson.toJson(layers.map {
        mapOf(
            "id" to it.layerId,
            "source" to it.sourceId,
            "type" to LayerConverter.convertType(it.type),
            "paint" to propertiesMapAdapter.adapt(LayerConverter.convertPaint(it.paintProperties)),
        )
    })
}
