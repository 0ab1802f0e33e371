/*
 * Status plus all banners as a list, empty by default.
 */
package ru.cyvezo.transport.api.models.banner

data class BannersListResponse(
    val status: Int = 0,
    val data: List<Banner> = emptyList(),
)
