/*
 * Translates a layer's type and paint into the values the page's layer command reads.
 */
package ru.brisarex.geo.mapssdk.map.webview

import ru.brisarex.geo.data.layers.LayerPaint
import ru.brisarex.geo.data.layers.LayerType
import ru.brisarex.geo.data.layers.PaintColor
import ru.brisarex.geo.data.layers.PaintOpacity

/**
 * Layer type and paint in the page's (MapLibre style) terms; a value read from the source is a ["get", field]
 * expression.
 */
object LayerConverter {
    /**
     * A type named LINE becomes line.
     */
    fun convertType(type: LayerType): String = type.name.lowercase()

    /**
     * Only set properties get a key, so an unset color, opacity, width or gradient is left out of
     * the map.
     */
    fun convertPaint(paint: LayerPaint): Map<String, Any> = buildMap {
        when (val color = paint.color) {
            is PaintColor.CustomColor -> put("color", color.color)
            is PaintColor.SourceColor -> put("color", listOf("get", color.colorField))
            null -> Unit
        }
        when (val opacity = paint.opacity) {
            is PaintOpacity.CustomOpacity -> put("opacity", opacity.opacity)
            is PaintOpacity.SourceOpacity -> put("opacity", listOf("get", opacity.opacityField))
            null -> Unit
        }
        paint.width?.let { put("width", it) }
        // For example, stops (0.0, red) and (1.0, blue) give ["interpolate", ["linear"],
        // ["line-progress"], 0.0, red, 1.0, blue]. line-progress needs a source created with
        // lineMetrics.
        paint.lineGradient?.let { stops ->
            put("gradient", listOf("interpolate", listOf("linear"), listOf("line-progress")) +
                stops.flatMap { listOf(it.offset, it.color) })
        }
    }
}
