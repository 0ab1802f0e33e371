/*
 * Status plus options data that nests one CardOptionsItem.
 */
package ru.cyvezo.transport.api.models.card

data class CardOptionsResponse(
    val status: Int = 0,
    val data: CardOptionsResponseData? = null,
)
