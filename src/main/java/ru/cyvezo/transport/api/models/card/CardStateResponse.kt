/*
 * Status plus state data nesting one CardStateItem.
 */
package ru.cyvezo.transport.api.models.card

data class CardStateResponse(
    val status: Int = 0,
    val data: CardStateResponseData? = null,
)
