/*
 * Status plus list data wrapping the cards, null when absent.
 */
package ru.cyvezo.transport.api.models.card

data class CardListResponse(
    val status: Int = 0,
    val data: CardListResponseData? = null,
)
