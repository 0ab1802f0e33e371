/*
 * Status plus the list of available maps.
 */
package ru.cyvezo.transport.api.models.map

data class MapsListResponse(
    val status: Int = 0,
    val data: List<MapListItem> = emptyList(),
)
