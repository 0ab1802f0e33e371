/*
 * Card state: sector number, card number and a description.
 */
package ru.cyvezo.transport.api.models.card

data class CardState(
    val sector: Int = 0,
    val number: String = "",
    val description: String = "",
)
