/*
 * Status plus data wrapping the FAQ list, null when absent.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqListResponse(
    val status: Int = 0,
    val data: FaqListResponseData? = null,
)
