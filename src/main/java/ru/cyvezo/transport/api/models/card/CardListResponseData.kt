/*
 * Wraps the list of CardListItem entries, empty by default.
 */
package ru.cyvezo.transport.api.models.card

data class CardListResponseData(val cards: List<CardListItem> = emptyList())
