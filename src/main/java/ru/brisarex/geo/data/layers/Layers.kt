/*
 * Describes data sources and the layers that draw them. A source is GeoJSON bytes, an encoded
 * polyline or a circle. A layer names its source by id and adds a type and paint. Colour and
 * opacity are either fixed values or the name of a field read from the source.
 */
package ru.brisarex.geo.data.layers

import ru.brisarex.geo.data.LatLon

sealed class MapDataSource

/**
 * A ByteArray in a data class compares by reference, so two sources holding equal bytes are not
 * equal.
 */
data class GeojsonSource(val id: String, val geojsonData: ByteArray, val lineMetrics: Boolean = false) : MapDataSource()

/**
 * A line given as an encoded polyline (precision 5).
 */
data class PolylineSource(val id: String, val polylineData: String, val lineMetrics: Boolean = false) : MapDataSource()

/**
 * The circle is given by its centre, its radius and a step count.
 */
data class CircleSource(val id: String, val center: LatLon, val radius: Double, val steps: Int) : MapDataSource()

/**
 * sourceId must match the id of one of the sources above.
 */
data class Layer(val layerId: String, val sourceId: String, val type: LayerType, val paintProperties: LayerPaint)

enum class LayerType { LINE, FILL, CIRCLE }

data class LayerPaint(
    val color: PaintColor? = null,
    val opacity: PaintOpacity? = null,
    val width: Float? = null,
    val lineGradient: List<LineGradientStop>? = null,
)

/**
 * CustomColor holds the colour itself; SourceColor holds the name of the field that supplies it.
 */
sealed class PaintColor {
    data class CustomColor(val color: String) : PaintColor()
    data class SourceColor(val colorField: String) : PaintColor()
}

sealed class PaintOpacity {
    data class CustomOpacity(val opacity: Float) : PaintOpacity()
    data class SourceOpacity(val opacityField: String) : PaintOpacity()
}

/**
 * Each stop pairs a position along the line with a colour.
 */
data class LineGradientStop(val offset: Double, val color: String)
