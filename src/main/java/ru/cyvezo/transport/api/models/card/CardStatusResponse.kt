/*
 * Status plus data nesting the card's CardStateItem.
 */
package ru.cyvezo.transport.api.models.card

data class CardStatusResponse(
    val status: Int = 0,
    val data: CardStatusResponseData? = null,
)
