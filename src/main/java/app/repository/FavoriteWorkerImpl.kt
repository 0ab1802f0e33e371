/*
 * Wraps FavoriteCardsHelper calls for adding, removing, editing, listing and reordering favorite
 * cards, each run on the IO dispatcher and each turning a failure status into ApiException. Status
 * 0 means success throughout, and listing also takes 7.
 */
package app.repository

import card.helpers.FavoriteCardsHelper
import card.mifare.AppLogger
import errors.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/**
 * Holds no state of its own, so each call is independent and the methods can be called in any
 * order.
 */
class FavoriteWorkerImpl(private val favoriteCardsHelper: FavoriteCardsHelper) : FavoriteWorker {
    override suspend fun addFavoriteCard(cardId: String, position: Int?, lastEditDate: String) {
        // withContext blocks this coroutine until the helper returns, so an ApiException thrown
        // inside reaches the caller of addFavoriteCard.
        withContext(Dispatchers.IO) {
            val response = favoriteCardsHelper.addFavoriteCard(cardId, position, lastEditDate)

            // Any status other than 0, for example 3, becomes ApiException(3), and no response
            // data is read.
            if (response.status != 0) {
                throw ApiException(response.status)
            }
        }
    }

    override suspend fun removeFavoriteCard(cardId: String) {
        withContext(Dispatchers.IO) {
            val response = favoriteCardsHelper.removeFavoriteCard(cardId)

            if (response.status != 0) {
                throw ApiException(response.status)
            }
        }
    }

    override suspend fun editFavoriteCard(cardId: String, position: Int?, lastEditDate: String) {
        withContext(Dispatchers.IO) {
            val response = favoriteCardsHelper.editFavoriteCard(cardId, position, lastEditDate)

            if (response.status != 0) {
                throw ApiException(response.status)
            }
        }
    }

    override suspend fun getFavoriteCardsList(): List<FavoriteCardItem> {
        // The when expression is the block's value, so its list is what withContext returns to the
        // caller.
        return withContext(Dispatchers.IO) {
            val response = favoriteCardsHelper.getFavoriteCardsList()
            // Status 7 is accepted as well as 0
            when(response.status) {
                // A null data object or a null favoriteCards list both give an empty list rather
                // than an error.
                0, 7 -> response.data?.favoriteCards ?: listOf()
                else -> {
                    // Only this method logs the failing status before throwing.
                    AppLogger.log("updateFavoriteCardsList", "response status ${response.status}", false)
                    throw ApiException(response.status)
                }
            }
        }
    }

    override suspend fun setFavoriteCardsOrder(cardIds: List<String>) {
        withContext(Dispatchers.IO) {
            val response = favoriteCardsHelper.setFavoriteCardsOrder(cardIds)

            // The whole cardIds list goes out in one request, so a non-zero status leaves no
            // partial order to report.
            if (response.status != 0) {
                throw ApiException(response.status)
            }
        }
    }
}
