/*
 * Holds the CardOptionsItem of an options response, or null.
 */
package ru.cyvezo.transport.api.models.card

data class CardOptionsResponseData(val options: CardOptionsItem? = null)
