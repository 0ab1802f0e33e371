/*
 * Describes map overlays: data sources keyed by id, and layers that each draw one source, linked
 * to it by sourceId.
 */
package ru.rustore.geo.data.layers

sealed class MapDataSource {
    abstract val id: String
}

data class GeojsonSource(override val id: String, val geojsonData: ByteArray, val lineMetrics: Boolean = false) : MapDataSource()

/**
 * A line given as an encoded polyline (precision 5).
 */
data class PolylineSource(override val id: String, val polylineData: String, val lineMetrics: Boolean = false) : MapDataSource()

data class Layer(val layerId: String, val sourceId: String, val type: LayerType, val paintProperties: LayerPaint)

/**
 * Converted to the SDK's layer type by name, so the names must match.
 */
enum class LayerType { LINE, FILL, CIRCLE }

data class LayerPaint(
    val color: PaintColor? = null,
    val opacity: PaintOpacity? = null,
    val width: Float? = null,
    val lineGradient: List<LineGradientStop>? = null,
)
