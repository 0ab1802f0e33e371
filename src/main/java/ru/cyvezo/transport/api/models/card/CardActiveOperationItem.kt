/*
 * Operation under way on a card: its id and an optional type.
 */
package ru.cyvezo.transport.api.models.card

data class CardActiveOperationItem(
    val id: Int = 0,
    val type: Int? = null,
)
