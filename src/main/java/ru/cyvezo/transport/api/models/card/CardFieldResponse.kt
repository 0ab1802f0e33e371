/*
 * Status plus the value of one card field, possibly null.
 */
package ru.cyvezo.transport.api.models.card

data class CardFieldResponse(
    val status: Int = 0,
    val value: String? = null,
)
