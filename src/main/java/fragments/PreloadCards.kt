/*
 * A suspend function object that ignores its scope and continuation. It preloads the view model's
 * virtual cards, then updates the launcher shortcuts.
 */
package fragments

import ru.cyvezo.transport.fragment.VirtualCardViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** At the main screens' start: the phone's virtual cards are read in, and their launcher shortcuts brought up to date. */
class PreloadCards(private val model: VirtualCardViewModel, @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.cardsPreload()
        // This runs only after cardsPreload has returned, because the two suspend calls run one
        // after the other.
        model.initShortcuts()
    }
}
