/*
 * Restore request: card number and profile id, both required by the constructor.
 */
package ru.cyvezo.transport.api.models.card

data class CardRestoreRequestBody(val number: String, val profile: Int)
