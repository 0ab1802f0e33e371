/*
 * An operation type a card allows, with its min and max values.
 */
package ru.cyvezo.transport.api.models.card

data class CardAvailableOperationItem(
    val type: Int = 0,
    val min: Int = 0,
    val max: Int = 0,
)
