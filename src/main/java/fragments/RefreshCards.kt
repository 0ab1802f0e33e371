/*
 * A suspend function object that ignores its scope and asks the view model to refresh every card.
 */
package fragments

import ru.cyvezo.transport.fragment.VirtualCardViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** The card work is followed again: the cards are read again from the server, as work may have changed them. */
class RefreshCards(private val model: VirtualCardViewModel, @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    /**
     * The argument is false, and the value of refreshAllCards becomes the value of invoke, so that
     * call must return Unit.
     */
    override suspend fun invoke(scope: CoroutineScope) = model.refreshAllCards(false)
}
