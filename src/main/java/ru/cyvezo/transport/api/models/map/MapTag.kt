/*
 * A named point on a map, given by latitude and longitude.
 */
package ru.cyvezo.transport.api.models.map

data class MapTag(
    val name: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
)
