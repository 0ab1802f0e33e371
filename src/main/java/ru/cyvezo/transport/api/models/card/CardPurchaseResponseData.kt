/*
 * Holds the CardCreatedOperation a purchase produced, or null.
 */
package ru.cyvezo.transport.api.models.card

data class CardPurchaseResponseData(val createdOperation: CardCreatedOperation? = null)
