/*
 * Declares the suspend operations on the user's favourite cards, each addressed by its id string,
 * with an optional position and an edit date.
 */
package app.repository

import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

interface FavoriteWorker {
    suspend fun addFavoriteCard(cardId: String, position: Int?, lastEditDate: String)

    suspend fun removeFavoriteCard(cardId: String)

    suspend fun editFavoriteCard(cardId: String, position: Int?, lastEditDate: String)

    suspend fun getFavoriteCardsList(): List<FavoriteCardItem>

    suspend fun setFavoriteCardsOrder(cardIds: List<String>)
}
