/*
 * Status plus sync data nesting one CardUpdateItem.
 */
package ru.cyvezo.transport.api.models.card

data class CardSyncResponse(
    val status: Int = 0,
    val data: CardSyncResponseData? = null,
)
