/*
 * Status plus the tags of one map, empty by default.
 */
package ru.cyvezo.transport.api.models.map

data class MapResponse(
    val status: Int = 0,
    val data: List<MapTag> = emptyList(),
)
