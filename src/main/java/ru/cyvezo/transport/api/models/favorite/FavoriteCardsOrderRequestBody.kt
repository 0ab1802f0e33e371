/*
 * Ordering request: a list of favourite card numbers.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardsOrderRequestBody(val numbers: List<String> = emptyList())
