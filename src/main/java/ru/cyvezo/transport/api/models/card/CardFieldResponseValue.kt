/*
 * Wraps the optional data string of a single card field.
 */
package ru.cyvezo.transport.api.models.card

data class CardFieldResponseValue(val data: String? = null)
