/*
 * A map data source that describes a circle by its centre, radius and step count.
 */
package ru.rustore.geo.data.layers

import ru.rustore.geo.data.LatLon

data class CircleSource(
    override val id: String,
    val center: LatLon,
    val radius: Double,
    val steps: Int
) : MapDataSource()
