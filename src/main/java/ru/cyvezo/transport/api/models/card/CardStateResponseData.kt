/*
 * Holds the CardStateItem of a state response, or null.
 */
package ru.cyvezo.transport.api.models.card

data class CardStateResponseData(val state: CardStateItem? = null)
