/*
 * Status plus purchase data holding the created operation, if any.
 */
package ru.cyvezo.transport.api.models.card

data class CardPurchaseResponse(
    val status: Int = 0,
    val data: CardPurchaseResponseData? = null,
)
