/*
 * Status plus a single Banner, null when none was sent.
 */
package ru.cyvezo.transport.api.models.banner

data class BannerResponse(
    val status: Int = 0,
    val data: Banner? = null,
)
