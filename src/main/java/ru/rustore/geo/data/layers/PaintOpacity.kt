/*
 * Opacity is either a fixed Float, 1.0 by default, or a source field name that defaults to
 * "opacity".
 */
package ru.rustore.geo.data.layers

sealed class PaintOpacity {
    data class CustomOpacity(val opacity: Float = 1.0f): PaintOpacity()
    data class SourceOpacity(val opacityField: String = DEFAULT_OPACITY_FIELD): PaintOpacity()
    companion object {
        private const val DEFAULT_OPACITY_FIELD = "opacity"
    }
}
