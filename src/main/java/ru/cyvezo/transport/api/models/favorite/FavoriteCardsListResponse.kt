/*
 * Status plus the favourite cards, listed directly under favoriteCards.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardsListResponse(
    val status: Int = 0,
    val favoriteCards: List<FavoriteCardItem> = emptyList(),
)
