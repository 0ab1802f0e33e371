/*
 * Holds the single CardKeyItem of a keys response, or null.
 */
package ru.cyvezo.transport.api.models.card

data class CardKeysResponseData(val cardKey: CardKeyItem? = null)
