/*
 * One gradient stop: a colour string placed at a numeric offset.
 */
package ru.rustore.geo.data.layers

data class LineGradientStop(
    val offset: Double,
    val color: String
)
