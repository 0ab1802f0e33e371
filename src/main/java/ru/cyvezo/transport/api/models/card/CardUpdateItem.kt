/*
 * Update for a card: type, number, optional id and image bytes.
 */
package ru.cyvezo.transport.api.models.card

data class CardUpdateItem(
    val type: Int = 0,
    val number: String = "",
    val id: Int? = null,
    val image: ByteArray? = null,
)
