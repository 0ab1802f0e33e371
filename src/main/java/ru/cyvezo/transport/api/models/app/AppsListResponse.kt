/*
 * Status plus the list of AppItem entries, empty when absent.
 */
package ru.cyvezo.transport.api.models.app

data class AppsListResponse(
    val status: Int = 0,
    val data: List<AppItem> = emptyList(),
)
