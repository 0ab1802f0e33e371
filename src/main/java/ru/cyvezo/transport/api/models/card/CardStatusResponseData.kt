/*
 * Holds the CardStateItem of a status response, or null.
 */
package ru.cyvezo.transport.api.models.card

data class CardStatusResponseData(val state: CardStateItem? = null)
