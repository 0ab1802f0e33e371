/*
 * Holds the CardUpdateItem of a sync response, or null.
 */
package ru.cyvezo.transport.api.models.card

data class CardSyncResponseData(val update: CardUpdateItem? = null)
