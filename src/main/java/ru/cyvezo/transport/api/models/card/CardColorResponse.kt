/*
 * Status plus one CardColorItem, null when the server omits it.
 */
package ru.cyvezo.transport.api.models.card

data class CardColorResponse(
    val status: Int = 0,
    val color: CardColorItem? = null,
)
