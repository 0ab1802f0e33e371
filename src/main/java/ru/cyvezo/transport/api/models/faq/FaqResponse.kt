/*
 * Status plus data holding a single Faq.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqResponse(
    val status: Int = 0,
    val data: FaqResponseData? = null,
)
