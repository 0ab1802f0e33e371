/*
 * A paint colour is either a literal colour string or a source field name, which defaults to
 * "hexcolor".
 */
package ru.rustore.geo.data.layers

sealed class PaintColor {
    data class CustomColor(val color: String = ""): PaintColor()
    data class SourceColor(val colorField: String = DEFAULT_COLOR_FIELD): PaintColor()
    companion object {
        private const val DEFAULT_COLOR_FIELD = "hexcolor"
    }
}
