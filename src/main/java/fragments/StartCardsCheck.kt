/*
 * A suspend function object that builds a PeriodicCardsCheck for the view model and runs it in the
 * caller's scope.
 */
package fragments

import ru.cyvezo.transport.fragment.PeriodicCardsCheck
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Starts (or starts again) the check of the cards' statuses that runs while the app is in front; only the first start is at once. */
class StartCardsCheck(private val model: VirtualCardViewModel, @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    /**
     * The second argument is true only when model.updateJob is null. run receives the given scope
     * rather than creating one of its own.
     */
    override suspend fun invoke(scope: CoroutineScope) = PeriodicCardsCheck(model, model.updateJob == null).run(scope)
}
