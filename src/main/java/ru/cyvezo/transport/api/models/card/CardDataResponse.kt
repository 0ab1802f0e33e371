/*
 * Status with a card data string and its update stamp, both nullable.
 */
package ru.cyvezo.transport.api.models.card

data class CardDataResponse(
    val status: Int = 0,
    val data: String? = null,
    val updated: String? = null,
)
