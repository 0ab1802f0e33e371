/*
 * Newly created operation: its id and an optional URL.
 */
package ru.cyvezo.transport.api.models.card

data class CardCreatedOperation(val url: String? = null, val id: Int = 0)
