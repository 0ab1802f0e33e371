/*
 * Status plus offer data that carries an optional URL.
 */
package ru.cyvezo.transport.api.models.info

data class OfferResponse(
    val status: Int = 0,
    val data: OfferResponseData? = null,
)
