/*
 * Card options: sync value, active operation and allowed operations.
 */
package ru.cyvezo.transport.api.models.card

data class CardOptionsItem(
    val sync: Int = 0,
    val activeOperation: CardActiveOperationItem? = null,
    val availableOperations: List<CardAvailableOperationItem>? = null,
)
