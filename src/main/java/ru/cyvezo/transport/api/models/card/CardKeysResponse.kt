/*
 * Status plus key data, which nests one CardKeyItem.
 */
package ru.cyvezo.transport.api.models.card

data class CardKeysResponse(
    val status: Int = 0,
    val data: CardKeysResponseData? = null,
)
