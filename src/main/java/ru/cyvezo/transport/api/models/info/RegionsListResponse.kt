/*
 * Status plus the list of regions, empty by default.
 */
package ru.cyvezo.transport.api.models.info

data class RegionsListResponse(
    val status: Int = 0,
    val data: List<RegionItem> = emptyList(),
)
