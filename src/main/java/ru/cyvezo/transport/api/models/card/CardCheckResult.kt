/*
 * Outcome of a card check: state, options, and an optional sync result, operation and error.
 */
package ru.cyvezo.transport.api.models.card

data class CardCheckResult(
    val state: CardState = CardState(),
    val options: CardOptions? = null,
    val syncResult: CardSyncItem? = null,
    val syncOperation: Int? = null,
    val syncError: Int? = null,
)
