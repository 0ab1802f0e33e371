/*
 * Two suspend function objects act on one favourite card through FavoriteCardsViewModel. A caller
 * invokes them with a coroutine scope, which neither of them uses.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel

/** A favourite tapped in the sheet's remove mode: it is removed. */
class RemoveFavoriteAction(
    private val model: FavoriteCardsViewModel,
    private val card: FavoriteCardItem,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Only the card's number reaches the model. The rest of the item is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = model.removeFavorite(card.number)
}

/** A favourite tapped in the sheet: it becomes the selected card, which the card screen opens. */
class SelectFavoriteAction(
    private val model: FavoriteCardsViewModel,
    private val card: FavoriteCardItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The whole item is stored, so whoever reads selectedCard gets every field of the card,
        // not just its number.
        model.selectedCard.value = card
    }
}
