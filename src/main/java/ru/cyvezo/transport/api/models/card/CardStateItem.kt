/*
 * Card number and description as a state response sends them.
 */
package ru.cyvezo.transport.api.models.card

data class CardStateItem(
    val number: String = "",
    val description: String = "",
)
